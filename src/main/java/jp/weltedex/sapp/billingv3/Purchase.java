/*
 * Parses one purchase JSON string from the store into fields. The raw JSON and its signature are
 * kept alongside the parsed values.
 */
package jp.weltedex.sapp.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアが返した購入情報（JSON）
 */
public class Purchase {
	private String mItemType;
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;
	private boolean mIsAutoRenewing;

	/**
	 * The item type comes from the caller, not from the JSON. Missing keys do not throw: optString
	 * yields an empty string, optLong and optInt give zero, and optBoolean gives false. Only
	 * malformed JSON throws JSONException.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// Reads "token" first and falls back to "purchaseToken". If neither key exists the token
		// is empty, which consumeAsync rejects with IABHELPER_MISSING_TOKEN.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mIsAutoRenewing = o.optBoolean("autoRenewing");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public boolean isAutoRenewing() { return mIsAutoRenewing; }

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
