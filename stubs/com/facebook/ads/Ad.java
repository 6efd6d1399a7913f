/*
 * Stand-in for Facebook Audience Network's Ad (com.facebook.ads.Ad): what its listeners receive.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
