/*
 * Pairs a response code with a message. Store codes and the helper's negative codes share this one
 * field.
 */
package jp.weltedex.sapp.billingv3;

/**
 * 課金処理の結果<br />
 * 0〜8はストアの応答コード、-1001〜-1010はIabHelper自身のエラー
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Only code 0 succeeds, so every negative helper code is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
