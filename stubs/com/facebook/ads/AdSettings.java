/*
 * Stand-in for Facebook Audience Network's AdSettings. The stand-in serves no ads, test or live,
 * so a test device changes nothing.
 */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
