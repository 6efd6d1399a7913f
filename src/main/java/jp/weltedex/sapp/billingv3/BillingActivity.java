/*
 * Base activity that runs in-app purchases through IabHelper, writes each step to a
 * BillingDatabase and reports finished purchases to a server through BillingTask. onCreate builds
 * a table from response codes to messages, creates the helper and database, and starts setup. When
 * setup succeeds it queries inventory, and that listener consumes purchases left unconsumed.
 * execBilling and execBillingSubs make a fresh payload, write a start row and launch the purchase
 * flow, whose result comes back through onActivityResult into mPurchaseFinishedListener. The
 * lifecycle and exec methods do nothing when isAvailableStore() returns false, so the helper,
 * database and broadcast manager are then never created.
 */
package jp.weltedex.sapp.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

/**
 * Subclasses supply the public key, the two server URLs and the UI refresh, and may override
 * isAvailableStore to turn billing off.
 */
public abstract class BillingActivity extends Activity {

	//IABユーティリティクラスとやりとりするのを処理する
	protected IabHelper mHelper;

	/**
	 * Created in onCreate and used by onResume and onPause to register and unregister
	 * billingReceiver.
	 */
	protected LocalBroadcastManager mLocalBroadcastManager;

	//Activiy requestCode (any value)
	protected static final int RC_REQUEST = 10001;

	/**
	 * Overwritten by each launch, so failure rows from inventory consumption record the payload of
	 * the last launched purchase, or null if none was launched.
	 */
	protected String mPayload;

	/**
	 * Keys are response codes: the non-negative ones come from the billing service and -1001 to
	 * -1010 from the helper. Code 2 has no entry, so complain shows the unknown message for it.
	 */
	protected SparseArray<String> mResMessages;

	// アプリケーションの公開鍵(Base64)を返す
	protected abstract String getBase64EncodedPublicKey();

	/**
	 * Called from billingReceiver whenever a broadcast carries the result extra.
	 */
	protected abstract void updateUi();

	/**
	 * Passed to BillingReportTask by sendBillingReport.
	 */
	protected abstract String getBillingReportUrl();

	/**
	 * Passed to every BillingTask, both after successful saves and on retry.
	 */
	protected abstract String getBillingFinishUrl();

	/**
	 * Set to null in onDestroy after it is vacuumed.
	 */
	protected BillingDatabase mBillingDatabase;

	public boolean isAvailableStore(){
		return true;
	}


   // 課金結果の通知を受けてUIを更新するレシーバー
	protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("billingReceiver onReceive");

	        // A broadcast without this extra is ignored and the UI is left as it is.
	        String response = intent.getStringExtra("jp.weltedex.RESULT");
	        if (response != null) {

		        updateUi();
	        }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    if(isAvailableStore()) {
		    mResMessages = new SparseArray<String>();
		    mResMessages.put(0, getString(R.string.iab_msgs_0));
		    mResMessages.put(1, getString(R.string.iab_msgs_1));
		    mResMessages.put(3, getString(R.string.iab_msgs_3));
		    mResMessages.put(4, getString(R.string.iab_msgs_4));
		    mResMessages.put(5, getString(R.string.iab_msgs_5));
		    mResMessages.put(6, getString(R.string.iab_msgs_6));
		    mResMessages.put(7, getString(R.string.iab_msgs_7));
		    mResMessages.put(8, getString(R.string.iab_msgs_8));

		    mResMessages.put(-1001, getString(R.string.iabhelper_msgs_minus_1001));
		    mResMessages.put(-1002, getString(R.string.iabhelper_msgs_minus_1002));
		    mResMessages.put(-1003, getString(R.string.iabhelper_msgs_minus_1003));
		    mResMessages.put(-1004, getString(R.string.iabhelper_msgs_minus_1004));
		    mResMessages.put(-1005, getString(R.string.iabhelper_msgs_minus_1005));
		    mResMessages.put(-1006, getString(R.string.iabhelper_msgs_minus_1006));
		    mResMessages.put(-1007, getString(R.string.iabhelper_msgs_minus_1007));
		    mResMessages.put(-1008, getString(R.string.iabhelper_msgs_minus_1008));
		    mResMessages.put(-1009, getString(R.string.iabhelper_msgs_minus_1009));
		    mResMessages.put(-1010, getString(R.string.iabhelper_msgs_minus_1010));

		    String base64EncodedPublicKey = getBase64EncodedPublicKey();

		    // Uses the application context, so the manager is not tied to this activity instance.
		    mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		    mBillingDatabase = new BillingDatabase(this);

		    // 購入の準備ができたので、helperオブジェクトを作成する。
		    Logger.d("Creating IAB helper.");
		    mHelper = new IabHelper(this, base64EncodedPublicKey, mBillingDatabase);

		    // 購入ユーティリティを初期化する。
		    Logger.d("Starting setup.");
		    // Setup reports its result later through the listener. Inventory is queried only from
		    // there, after a successful setup.
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			    public void onIabSetupFinished(IabResult result) {
				    Logger.d("Setup finished.");

				    if (!result.isSuccess()) {
					    // Oh no, there was a problem.
					    complain(result);
					    // A setup failure is stored with a null purchase and a null payload,
					    // because no purchase exists yet.
					    mBillingDatabase.insertHistory(getUUID(),null,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabSetupFinished",null);
					    return;
				    }

				    Logger.d("Setup successful. Querying inventory.");
				    try {
					    // Picks up purchases that an earlier session paid for but did not consume.
					    mHelper.queryInventoryAsync(mGotInventoryListener);
				    } catch (IabHelper.IabAsyncInProgressException e) {
					    Logger.d("Error querying inventory. Another async operation in progress.");
				    }
			    }
		    });

		    // Runs straight after startSetup is called and does not depend on the setup result.
		    mBillingDatabase.deletePurchasedSubsBillingData();
	    }
    }

	@Override
	protected void onResume() {
		super.onResume();

		if(isAvailableStore()) {
			// The receiver listens only while the activity is resumed, and onPause removes it.
			mLocalBroadcastManager.registerReceiver(billingReceiver,
					new IntentFilter("jp.weltedex.BILLING"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(isAvailableStore()) {
			mLocalBroadcastManager.unregisterReceiver(billingReceiver);
		}
	}


   @Override
   protected void onDestroy() {
       super.onDestroy();

	    if(isAvailableStore()) {
		    // ヘルパを破棄する。
		    Logger.d("Destroying helper.");
		    if (mHelper != null) {
			    // disposeWhenFinished lets a running async operation end before the helper is
			    // released.
			    mHelper.disposeWhenFinished();
		    }
		    mHelper = null;

		    if (mBillingDatabase != null) {
			    mBillingDatabase.vacuum();
		    }

		    mBillingDatabase = null;
	    }

   }

   /**
    * Lets subclasses query inventory again, for example after an earlier query was skipped because
    * another operation was running.
    */
   protected void execInventory(){

	   if(isAvailableStore()) {
		   Logger.d("Launching inventory flow.");
		   try {
			   mHelper.queryInventoryAsync(mGotInventoryListener);
		   } catch (IabHelper.IabAsyncInProgressException e) {
			   Logger.d("Error querying inventory. Another async operation in progress.");
		   }
	   }
   }

   // 購入フロー
   protected void execBilling(String sku) {

	   if(isAvailableStore()) {
		   Logger.d("Launching purchase flow for " + sku + ".");

		   // 購入ごとに一意のデベロッパーペイロードを生成する
		   mPayload = UUID.randomUUID().toString().replaceAll("-", "");

		   // The start row is written before launching, so a launch that throws still leaves a
		   // start row with no matching result.
		   mBillingDatabase.insertHistory(getUUID(), null, null, BillingDatabase.BILLING_STATE_BILLING_START, "execBilling", mPayload);

		   try {
			   mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
					   mPurchaseFinishedListener, mPayload);

		   } catch (IabHelper.IabAsyncInProgressException e) {
			   Logger.d("Error launching purchase flow. Another async operation in progress.");

		   }
	   }
   }

	// 定期購入フロー
	protected void execBillingSubs(String itemId) {

		if(isAvailableStore()) {
			Logger.d("Launching purchase flow for " + itemId + ".");

			// 購入ごとに一意のデベロッパーペイロードを生成する
			mPayload = UUID.randomUUID().toString().replaceAll("-", "");

			// Uses the same "execBilling" label as one-time purchases, so history rows from the
			// two flows share that label.
			mBillingDatabase.insertHistory(getUUID(), null, null, BillingDatabase.BILLING_STATE_BILLING_START, "execBilling", mPayload);

			Logger.d("Launching purchase flow for infinite gas subscription.");
			try {
				mHelper.launchSubscriptionPurchaseFlow(this, itemId, RC_REQUEST,
						mPurchaseFinishedListener, mPayload);

			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error launching purchase flow. Another async operation in progress.");

			}
		}
	}


	protected void execBillingRetry() {

		if(isAvailableStore()) {
			Logger.d("Launching execBillingRetry");

			// Resends to the finish URL without starting a new purchase.
			new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
		}
	}

	protected void sendBillingReport() {

		if(isAvailableStore()) {
			Logger.d("Launching sendBillingReport");

			new BillingReportTask(getApplicationContext(), getBillingReportUrl()).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// 購入ユーティリティにこの要求を処理させる。処理されなかった場合は親に渡す
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.d("onActivityResult handled by IABUtil.");
		}
	}


	// 在庫照会が完了したときのリスナー。未消費のアイテムを消費する。
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
			= new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			Logger.d("Query inventory finished. result= " + result + " inventory= " + inventory);


			// 在庫照会に失敗した場合
			if (result.isFailure()) {

				complain(result);
				return;
			}

			Logger.d("Query inventory was successful.");

			List<Purchase> purchases = inventory.getAllPurchases();
			try {
				// The try block wraps the whole loop, so if one consumeAsync call throws, the
				// remaining purchases stay unconsumed until the next inventory query.
				for (Purchase p : purchases) {

					if (p != null) {
						if (verifyDeveloperPayload(p)) {

							if (!"subs".equals(p.getItemType())) {

								// platinum_manage and subscriptions are never consumed, so they
								// stay owned.
								if (!"platinum_manage".equals(p.getSku())) {
						            mHelper.consumeAsync(p, mConsumeInventoryFinishedListener);
								}

							}
						}
					}
				}
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error querying inventory. Another async operation in progress.");

			}

		}

	};


	// 在庫アイテムの消費が完了したときのリスナー。
	private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					Logger.d("Consumption inventory finished. Purchase: " + purchase + ", result: " + result);

					if (result.isSuccess()) {
						// An OK row is written before BillingTask starts, so the task runs after
						// the purchase has been stored.
						mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_OK,"mConsumeInventoryFinishedListener.onConsumeFinished");

						Logger.d("Consumption inventory successful. Provisioning.");
						new BillingTask(getApplicationContext(),getBillingFinishUrl()).execute();

					} else {
						mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "mConsumeInventoryFinishedListener.onConsumeFinished", mPayload);
						complain(result);
					}

					Logger.d("End consumption inventory flow.");


				}
			};

	// 購入フローが完了したときに呼び出されるコールバック。データをAPIに投入する
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

			// 購入が正常に完了したかどうかを確認する。
			if (result.isFailure()) {
				Logger.d("IabResult  isFailure");
				// Releases the helper's async flag so that another purchase or query can start
				// after the failure.
				mHelper.flagEndAsync();
				mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabPurchaseFinished",mPayload);
				complain(result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				mHelper.flagEndAsync();
				mBillingDatabase.insertHistory(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_NG,"onIabPurchaseFinished.verifyDeveloperPayload",mPayload);
				complain(result);
				return;
			}

			//■サブスクリプションの場合は、購入成功直後に保存する
			Logger.d("Purchase successful.");
			// Subscriptions are not consumed, so they are saved and sent at once. Other items are
			// saved only in mConsumeFinishedListener, after consumption succeeds.
			if ("subs".equals(purchase.getItemType())) {
				Logger.d("ITEM_TYPE_SUBS Purchase successful.");
				//成功時の購入データを書き込む
				mBillingDatabase.insert(getUUID(),purchase,result,BillingDatabase.BILLING_STATE_BILLING_OK,"mPurchaseFinishedListener.onIabPurchaseFinished");
				new BillingTask(getApplicationContext(),getBillingFinishUrl()).execute();
			}

			if (!"subs".equals(purchase.getItemType())) {

				if(!"platinum_manage".equals(purchase.getSku())) {
					Logger.d("Starting purchase consumption.");
					try {
						// If this throws, the purchase is left unconsumed and no OK row is
						// written; a later inventory query finds it and consumes it through
						// mConsumeInventoryFinishedListener.
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Logger.d("Error consuming gas. Another async operation in progress.");
					}
				}
			}
		}
	};


	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

			//成功時の購入データを書き込む
			if(result.isSuccess()){
				mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_OK,"onConsumeFinished");

				Logger.d("Consumption successful. Provisioning.");

				new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

				// Keeps only the digits of the SKU. For example "coin_500" gives "500", which
				// becomes 500, but "item120x2" gives "1202".
				String str = purchase.getSku().replaceAll("[^0-9]", "");
				int price = Util.str2Int(str);
				Logger.d("price = " + price);
				String orderId = purchase.getOrderId();

			}
			else{
				// The failure is recorded with the current mPayload, which is the payload of the
				// purchase just launched.
				mBillingDatabase.insertHistory(getUUID(), purchase, result, BillingDatabase.BILLING_STATE_BILLING_NG, "onConsumeFinished", mPayload);
				complain(result);
			}
			Logger.d("End consumption flow.");

		}
	};

	 // 開発者ペイロードが有効かどうかを確認するためにここで追加の検証を実行できます
	 // 現在は検証せず常にtrueを返す
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	/**
	 * Every database row is tagged with this value. It is null when no UID_NAME has been stored.
	 */
	public String getUUID()
	{
		return Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
	}


	protected void complain(IabResult result) {
		// For example, a response of -1005 shows iabhelper_msgs_minus_1005, and a code with no
		// entry, such as 2, falls back to unknown_msgs.
		String message = mResMessages.get(result.getResponse());
		if(message == null) {
			message = getString(R.string.unknown_msgs);
		}
		Logger.e("**** Error: " + message);
		alert(message);
	}

	protected void alert(String message) {
		// The dialog is attached to this activity. The OK button has no listener, so pressing it
		// only dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Logger.d("Showing alert dialog: " + message);
		bld.create().show();
	}
}
