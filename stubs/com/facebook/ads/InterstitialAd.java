/*
 * Stand-in for Facebook Audience Network's interstitial (com.facebook.ads.InterstitialAd): a load
 * reports onAdLoaded, show reports onInterstitialDisplayed, and a destroyed ad reports nothing. It
 * fetches and shows no ad.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean show() {
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
