package jp.weltedex.sapp.nativesdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

/**
 * Singleton that keeps one Facebook banner view under the WebView and reuses it for later calls.
 */
public class FanBanner implements AdListener {

    private static FanBanner mInstance = new FanBanner();
    private AdView adView;

    public static FanBanner getInstance() {
        return mInstance;
    }

    private FanBanner() {
    }

    public void show(String sdkIssuedId, Activity activity, WebView webview) {
        Logger.d("NativeSdk:FanBanner:" + sdkIssuedId);
        if (Util.isDebuggable()) {
            AdSettings.addTestDevice("750e023d342011ea5fa1840c5d61e6c5");
        }
        // A null or empty id hides an existing banner instead of loading one.
        if (sdkIssuedId != null && sdkIssuedId.length() > 0) {
            int height = AdSize.BANNER_HEIGHT_50.getHeight();
            float density = activity.getResources().getDisplayMetrics().density;
            // Tells the page the banner height and the screen density so it can reserve space at
            // the bottom; for example, 50 and '2.0' on a density-2 screen.
            String script = "javascript:adjustBannerHeightBottom(" + height + ", '" + density + "');";
            // An existing banner that was hidden by an empty id is made visible again before it is
            // reloaded.
            if (this.adView != null) {
                this.adView.setVisibility(View.VISIBLE);
            }
            // The view is built and attached once per activity, so repeat calls do not stack
            // banners; later calls keep the id used when it was created.
            if (this.adView == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // Aligning to the WebView's bottom needs the WebView to sit in a RelativeLayout
                // parent.
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
                // Create a banner's ad view with a unique placement ID (generate your own on the Facebook app settings).
                // Use different ID for each ad placement in your app.
                this.adView = new AdView(activity, sdkIssuedId, AdSize.BANNER_HEIGHT_50);
                this.adView.setAdListener(FanBanner.this);
                this.adView.setLayoutParams(lp);
                this.adView.setId(R.id.fanbannerView);
                // Assumes the WebView has a parent that is a ViewGroup.
                ViewGroup group = (ViewGroup) webview.getParent();
                group.addView(this.adView);
            }
            webview.loadUrl(script);
            // A new load is requested on every visible call, including calls that reuse the view.
            this.adView.loadAd();
        } else {
            // 非表示
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Destroys the view and drops it, so a later show builds a new one under that call's WebView.
     */
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    /**
     * Called when an ad has failed to load. The process of loading an ad does not go beyond here if a failure occurs.
     *
     * @param ad
     * @param adError
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        Logger.d("NativeSdk:FanBanner:onError");
    }

    /**
     * Called when an ad has been successfully loaded.
     *
     * @param ad
     */
    @Override
    public void onAdLoaded(Ad ad) {
        Logger.d("NativeSdk:FanBanner:onAdLoaded");
    }

    /**
     * Called when an ad has been clicked by the user. Forward the ad event to your ad controller if
     * you use one, to count click events for example.
     *
     * @param ad
     */
    @Override
    public void onAdClicked(Ad ad) {
        Logger.d("NativeSdk:FanBanner:onAdClicked");
    }

    /**
     * Called when an impression has been logged. An impression is considered valid as soon as an ad is
     * shown on the user screen.
     *
     * @param ad
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.d("NativeSdk:FanBanner:onLoggingImpression");
    }
}
