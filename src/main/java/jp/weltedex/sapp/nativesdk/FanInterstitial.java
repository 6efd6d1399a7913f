package jp.weltedex.sapp.nativesdk;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

import org.json.JSONObject;

/**
 * Singleton that loads a Facebook interstitial and shows it as soon as it has loaded.
 */
public class FanInterstitial implements InterstitialAdListener {

    private static FanInterstitial mInstance = new FanInterstitial();

    public static FanInterstitial getInstance() {
        return mInstance;
    }

    private InterstitialAd interstitialAd;

    private FanInterstitial() {
    }

    public void show(String sdkIssuedId, JSONObject json, Activity activity) {
        Logger.d("NativeSdk:FanInterstitial:" + sdkIssuedId);
        // Registers the test device only in debuggable builds, so release builds get live ads.
        if (Util.isDebuggable()) {
            AdSettings.addTestDevice("750e023d342011ea5fa1840c5d61e6c5");
        }
        // The ad object is created once per activity and keeps its first id; later calls with
        // another id reload the same placement.
        if (null == this.interstitialAd) {
            this.interstitialAd = new InterstitialAd(activity, sdkIssuedId);
            this.interstitialAd.setAdListener(this);
        }
        this.interstitialAd.loadAd();
    }

    /**
     * Destroys the ad and drops it, so a later show builds a new one for that call's activity.
     */
    public void onDestroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
    }

    /**
     * Called when the interstitial is displayed.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Logger.d("NativeSdk:FanInterstitial: onInterstitialDisplayed ");
    }

    /**
     * Called when the interstitial is dismissed.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        Logger.d("NativeSdk:FanInterstitial: onInterstitialDismissed ");
    }

    /**
     * Called when the interstitial can't be loaded.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        Logger.d("NativeSdk:FanInterstitial: onError ");
    }

    /**
     * Called when the interstitial is loaded and ready to be shown.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        // Display happens here, not in show, because the ad can only be shown once loading has
        // finished.
        Logger.d("NativeSdk:FanInterstitial: onAdLoaded ");
        // Show the ad
        this.interstitialAd.show();
    }

    /**
     * Called when the user clicked on the ad.
     */
    @Override
    public void onAdClicked(Ad ad) {
        Logger.d("NativeSdk:FanInterstitial: onAdClicked ");
    }

    /**
     * Called when an impression has been logged.
     *
     * @param ad Ad that has been shown.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.d("NativeSdk:FanInterstitial: onLoggingImpression ");
    }
}
