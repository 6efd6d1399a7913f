/*
 * Stand-in for the Adfurikun SDK's interstitial listener.
 */
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
    void onAdfurikunIntersAdClose(int nAdNum);

    void onAdfurikunIntersAdCustomClose(int nAdNum);

    void onAdfurikunIntersAdError(int nAdNum, int nErrorCode);

    void onAdfurikunIntersAdMaxEnd(int nAdNum);

    void onAdfurikunIntersAdSkip(int nAdNum);
}
