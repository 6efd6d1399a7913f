/*
 * Binds to the Play Store billing service and runs purchases, owned-item queries and consumes.
 * startSetup must report success, which sets mSetupDone, before the other operations reach the
 * service; until then they hand BILLING_UNAVAILABLE to their listener. flagStartAsync and
 * flagEndAsync allow one operation at a time: a purchase normally holds the flag from launch until
 * handleActivityResult, while query and consume hold it for their worker thread. Purchase, query
 * and consume results reach listeners through post on the main looper and are dropped after
 * dispose. Each parsed purchase is written to BillingDatabase before its signature is checked
 * against the base64 public key.
 */
package jp.weltedex.sapp.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;

/**
 * Playストアの課金サービス（In-app Billing API バージョン3）とのやりとりを行う<br />
 * 非同期処理は同時に1つまで、リスナーはメインスレッドで呼ばれる
 */
public class IabHelper {

	public static final int API_VERSION = 3;

	// ストアの応答コード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported, with the NOT_SET_UP message, when an operation is called before setup
	 * succeeded.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper自身のエラー
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Given when RESPONSE_CODE is neither Integer nor Long, when a query page lacks a list, when
	 * purchase JSON does not parse, and when a purchase result has no Intent.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	/**
	 * From a purchase it comes with the unverified Purchase attached. From a query it is returned
	 * after all pages, and the failing purchases are left out of the Inventory.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// 課金サービスとやりとりするBundleのキー
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * queryPurchases passes this value back into getPurchases and keeps paging while it is
	 * non-empty.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String NOT_SET_UP = "IAB helper is not set up.";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown synchronously by flagStartAsync when another operation holds the flag. No listener is
	 * called for the rejected request.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private Context mContext;
	private String mSignatureBase64;
	private BillingDatabase mBillingDatabase;
	/**
	 * Bound to the main looper, so listener calls made from the query and consume worker threads
	 * still run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after the in-app billing support check returns OK. dispose resets it, so later
	 * calls fall back to the not-set-up result.
	 */
	private boolean mSetupDone = false;
	/**
	 * Once true, a late onServiceConnected is ignored and any listener calls still queued in post
	 * are dropped.
	 */
	private boolean mDisposed = false;
	private boolean mSubscriptionsSupported = false;

	private final Object mAsyncLock = new Object();
	/**
	 * mAsyncInProgress, mDisposeAfterAsync and mAsyncOperation are read and written under
	 * mAsyncLock, by flagStartAsync, flagEndAsync and disposeWhenFinished.
	 */
	private boolean mAsyncInProgress = false;
	private boolean mDisposeAfterAsync = false;
	private String mAsyncOperation = "";

	// 購入フローの途中
	private int mRequestCode;
	/**
	 * Saved just before the purchase screen starts and matched by handleActivityResult. The
	 * listener is cleared once a result is taken.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey, BillingDatabase billingDatabase) {
		// Keeps the application context rather than the passed one, so binding and unbinding use a
		// context that outlives any Activity.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mBillingDatabase = billingDatabase;
	}

	/**
	 * 課金サービスに接続し、課金が利用できるかを確認する
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called from this callback once the service connects, or directly
		// below when binding fails.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// If the helper was disposed before the connection arrived, the listener is never
				// called.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error checking for billing v3 support.");
					} else {
						// Subscriptions are probed only after in-app billing is confirmed. A
						// non-OK answer here still lets setup succeed, with subscriptions
						// disabled.
						mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						mSetupDone = true;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					// mSetupDone stays false here, so later operations report not set up.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on Android 5.0
		// and later, and limits binding to the store's service.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that never bound. The listener
			// then runs synchronously inside startSetup.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * 実行中の非同期処理が終わってから破棄する
	 */
	public void disposeWhenFinished() {
		synchronized (mAsyncLock) {
			// While an operation holds the flag, disposal is deferred to that operation's
			// flagEndAsync, which calls dispose inside the lock.
			if (mAsyncInProgress) {
				mDisposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	/**
	 * Unbinds only if a connection exists, then clears the service and any pending purchase
	 * listener. mDisposed makes post drop listener calls not yet run.
	 */
	private void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * 購入画面を開く。結果はhandleActivityResultで受け取る
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// Before setup, the listener gets the failure and the async flag is never taken.
		if (!mSetupDone) {
			purchaseFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, NOT_SET_UP), null);
			return;
		}
		// Throws here if another operation is running. From here on each failure path calls
		// flagEndAsync, while success leaves the flag for handleActivityResult.
		flagStartAsync("launchPurchaseFlow");

		// Checked after the flag is taken, so this branch releases the flag before reporting.
		if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			flagEndAsync();
			purchaseFinished(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}

		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Logger.e("Unable to buy item, Error response: " + response);
				flagEndAsync();
				purchaseFinished(listener, new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts, so handleActivityResult can match the returning
			// request code and knows the item type.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The hosting Activity must forward its onActivityResult to handleActivityResult with
			// this request code for the flow to finish.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			purchaseFinished(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			purchaseFinished(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * 購入画面の結果を処理する。購入フローの結果でなければfalseを返す
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no pending purchase, returns false and leaves the flag
		// alone. For example, a second result with the same code after the first was handled
		// returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The listener is taken and the flag released before the Intent is examined, so each
		// branch below reports exactly once.
		flagEndAsync();

		if (data == null) {
			purchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// Missing extras or a missing RESPONSE_CODE read as OK. Success then depends on resultCode
		// and on the two strings.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				purchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			try {
				Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				recordPurchase(purchase, "handleActivityResult");
				if (!verifyPurchase(purchaseData, dataSignature)) {
					// The parsed purchase is passed along with the failure.
					purchaseFinished(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
					return true;
				}
				purchaseFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				purchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-zero store code passes that store code through.
			purchaseFinished(listener, new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			purchaseFinished(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			purchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * 所持している購入（アイテム、定期購入）を照会する
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		if (!mSetupDone) {
			inventoryFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, NOT_SET_UP), null);
			return;
		}
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = new Inventory();
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are queried only if the in-app query succeeded and setup found
					// them supported. Both queries fill the same Inventory.
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The flag is released before the listener is posted, so the listener may start
				// another operation.
				flagEndAsync();
				// The Inventory is passed even on failure, and may hold the purchases gathered
				// before the failure.
				inventoryFinished(listener, result, inv);
			}
		}).start();
	}

	/**
	 * アイテムを消費する
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		if (!mSetupDone) {
			consumeFinished(listener, purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, NOT_SET_UP));
			return;
		}
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// These checks run on the worker thread, so even these failures arrive through the
				// posted listener after flagEndAsync.
				if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
					result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
				} else if (TextUtils.isEmpty(purchase.getToken())) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				flagEndAsync();
				consumeFinished(listener, purchase, result);
			}
		}).start();
	}

	/**
	 * Fetches owned purchases page by page. Each one is recorded, then added to inv only if its
	 * signature verifies. A non-OK page or a missing list returns at once, leaving earlier pages
	 * in inv. A verification failure does not stop paging but makes the final result
	 * IABHELPER_VERIFICATION_FAILED. Example: page one holds 2 purchases and a token, page two
	 * holds 1 and no token, so three records are written over two calls.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// A JSONException from one entry ends the whole query, and the caller reports it
				// as IABHELPER_BAD_RESPONSE.
				Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
				recordPurchase(purchase, "queryPurchases");
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(purchase);
				} else {
					verificationFailed = true;
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * ストアから受け取った購入を、検証する前に履歴に残す
	 */
	private void recordPurchase(Purchase purchase, String billingMessage) {
		String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		// Written with state BILLING_START and the label "IabHelper." plus the caller's name, for
		// example IabHelper.queryPurchases.
		mBillingDatabase.insertHistory(uid, purchase, null, BillingDatabase.BILLING_STATE_BILLING_START, "IabHelper." + billingMessage, null);
	}

	/**
	 * 購入データの署名をアプリの公開鍵で検証する（SHA1withRSA）
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// A missing key, data or signature returns false before any crypto work.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Logger.e("Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The store's JSON string is hashed as UTF-8 bytes, so it must reach here unchanged
			// for the signature to match.
			sig.update(signedData.getBytes(Charset.forName("UTF-8")));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Logger.e("Purchase verification failed: " + e);
			return false;
		}
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE reads as OK (0). An Integer is returned as is, and
	 * a Long is narrowed by cast, so 7L gives 7. Any other type gives IABHELPER_BAD_RESPONSE.
	 */
	private int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return (Integer) o;
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * The check and the set happen under one lock, so two threads cannot both start an operation.
	 */
	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (mAsyncLock) {
			if (mAsyncInProgress) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			}
			mAsyncOperation = operation;
			mAsyncInProgress = true;
		}
	}

	/**
	 * Clears the flag even when none was set. A disposal deferred by disposeWhenFinished runs
	 * here, still inside mAsyncLock.
	 */
	public void flagEndAsync() {
		synchronized (mAsyncLock) {
			mAsyncOperation = "";
			mAsyncInProgress = false;
			if (mDisposeAfterAsync) {
				mDisposeAfterAsync = false;
				dispose();
			}
		}
	}

	private void inventoryFinished(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	private void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	private void consumeFinished(final OnConsumeFinishedListener listener, final Purchase purchase, final IabResult result) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * リスナーをメインスレッドで呼ぶ。破棄後は呼ばない
	 */
	private void post(final Runnable listenerCall) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					listenerCall.run();
				}
			}
		});
	}
}
