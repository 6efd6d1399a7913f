/*
 * Stand-in for the Adfurikun SDK's rewarded video
 * (jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward): play() reports the start and the end
 * of a video, then the close, to its listener. It fetches and plays no video.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieReward {
    private final String appId;
    private AdfurikunMovieRewardListener listener;

    public AdfurikunMovieReward(String appId, Activity activity) {
        this.appId = appId;
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    public void play() {
        if (listener == null) {
            return;
        }
        MovieRewardData data = new MovieRewardData();
        data.adnetworkKey = appId;
        data.adnetworkName = "stand-in";
        listener.onStartPlaying(data);
        listener.onFinishedPlaying(data);
        listener.onAdClose(data);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
