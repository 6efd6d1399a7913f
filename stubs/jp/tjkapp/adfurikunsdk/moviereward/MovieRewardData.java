/*
 * Stand-in for the Adfurikun SDK's MovieRewardData: the ad network of a played video.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {
    public String adnetworkKey;
    public String adnetworkName;
}
