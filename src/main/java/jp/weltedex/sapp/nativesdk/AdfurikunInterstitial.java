/*
 * Wraps the Adfurikun interstitial SDK in one shared instance that registers an ad setting for a
 * given id, shows it on an activity, and receives every SDK callback itself, only logging each
 * one. The JSON argument of show is never read, so only the issued id and the activity reach the
 * SDK. onDestroy finalizes all Adfurikun interstitials at once and is reached through
 * NativeSdk.onDestroy.
 */
package jp.weltedex.sapp.nativesdk;

import android.app.Activity;

import jp.weltedex.sapp.common.Logger;
import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;

import org.json.JSONObject;

public class AdfurikunInterstitial implements OnAdfurikunIntersAdFinishListener {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance, so
     * all shows share one listener.
     */
    private static AdfurikunInterstitial mInstance = new AdfurikunInterstitial();

    public static AdfurikunInterstitial getInstance() {
        return mInstance;
    }

    private AdfurikunInterstitial() {
    }

    public void show(String sdkIssuedId, JSONObject json, Activity activity) {
        // The setting must be registered before the show call below, and every argument except the
        // activity and id is a fixed value.
        AdfurikunIntersAd.addIntersAdSetting(activity, sdkIssuedId, "", 1, 0, "", "");
        Logger.d("NativeSdk:showAdInterstitial: " + activity.toString());
        // Passing this routes the close, skip, error and limit callbacks for this ad to the
        // methods below.
        AdfurikunIntersAd.showIntersAd(activity, 0, this);
    }

    public void onDestroy() {
        AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
    }

    @Override
    public void onAdfurikunIntersAdClose(int nAdNum) {
        Logger.d("NativeSdk:showAdInterstitial: onAdfurikunIntersAdClose " + nAdNum);
    }

    @Override
    public void onAdfurikunIntersAdCustomClose(int nAdNum) {
        Logger.d("NativeSdk:showAdInterstitial: onAdfurikunIntersAdCustomClose " + nAdNum);
    }

    @Override
    public void onAdfurikunIntersAdError(int nAdNum, int nErrorCode) {
        Logger.d("NativeSdk:showAdInterstitial: onAdfurikunIntersAdError " + nAdNum + " " + nErrorCode);
        switch (nErrorCode) {
            default:
                break;
        }
    }

    @Override
    public void onAdfurikunIntersAdMaxEnd(int nAdNum) {
        Logger.d("NativeSdk:showAdInterstitial: onAdfurikunIntersAdMaxEnd " + nAdNum);
    }

    @Override
    public void onAdfurikunIntersAdSkip(int nAdNum) {
        Logger.d("NativeSdk:showAdInterstitial: onAdfurikunIntersAdSkip " + nAdNum);
    }
}
