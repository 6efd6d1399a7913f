/*
 * Stand-in for the Adfurikun SDK's interstitials (jp.tjkapp.adfurikunsdk.AdfurikunIntersAd): it
 * keeps the settings added, and a shown interstitial closes at once through its listener. It
 * fetches and shows no ad.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdfurikunIntersAd {
    /** Error code for an index with no setting. */
    public static final int ERROR_NO_SETTING = -1;

    private static final List<String> appIds = new ArrayList<String>();

    public static void addIntersAdSetting(Activity activity, String appId, String name, int frequency, int max, String cancelText, String customText) {
        appIds.add(appId);
    }

    public static void showIntersAd(Activity activity, int index, OnAdfurikunIntersAdFinishListener listener) {
        if (index < 0 || index >= appIds.size()) {
            listener.onAdfurikunIntersAdError(index, ERROR_NO_SETTING);
            return;
        }
        listener.onAdfurikunIntersAdClose(index);
    }

    public static void adfurikunIntersAdFinalizeAll() {
        appIds.clear();
    }
}
