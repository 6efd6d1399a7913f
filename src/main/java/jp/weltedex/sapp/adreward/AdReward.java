/*
 * Plays a rewarded video ad and, once it finishes, reports the completion to a server by POSTing
 * to a finish URL, then shows the outcome in a dialog. start stores four reward parameters and
 * saves a not-finished record through AdRewardHelper before playing. The SDK listener's finish
 * event calls requestFinishUrl, whose background HttpFinishRequest moves the record to the
 * completed store on a 2xx reply. Every outcome goes through processResult, which calls the
 * caller's callback and shows an alert on the UI thread. processIfExistsPendingData, run from
 * onStart, resends a stored request left at status "2" and now and then prunes old records;
 * createAdfurikun must run before start, since start's paths read mActivity.
 */
package jp.weltedex.sapp.adreward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AdReward {
    /**
     * Created lazily by getInstance and never reassigned, so every caller of getInstance shares
     * its parameters, lock and callback.
     */
    private static AdReward mAdReward;

    public static AdReward getInstance() {
        if (mAdReward == null) {
            mAdReward = new AdReward();
        }

        return mAdReward;
    }

    private AdReward() {
    }

    /**
     * Status values stored as the fifth field of a not-finished record: "1" once playback is
     * requested, "2" once a finish request is about to be sent. processIfExistsPendingData resends
     * only records at "2".
     */
    public static String kAdRewardStatusStarted = "1";
    public static String kAdRewardStatusRequestedFinishUrl = "2";

    private Activity mActivity;
    private AdfurikunMovieReward mAdfurikunMovieReward;
    private AdRewardResult mAdRewardResult;

    /**
     * Parameters of the reward in progress, filled from start's keys 0 to 3 or from a pending
     * record. They are cleared to "" after a 2xx or 4xx reply, and processIfExistsPendingData acts
     * only while type and token are empty.
     */
    private String paramAdRewardType;
    private String paramAdId;
    private String paramToken;
    private String paramFinishUrl;
    /**
     * Set to 1 while a finish request is in flight so requestFinishUrl sends no second one. Reset
     * to 0 by start, as soon as an HTTP reply arrives, and on I/O exceptions.
     */
    private int finishRequestLock = 0;

    /**
     * Receives the result code and message plus the reward parameters as they stood when
     * processResult was called, before any clearing.
     */
    public interface AdRewardResult {
        void completion(int status, String message, String adRewardType, String adId, String token, String finishUrl);
    }

    /**
     * Result codes handed to the callback. Only PleaseRetry makes the dialog offer a retry; every
     * other code gets a plain OK button.
     */
    public static class AdRewardResultType {
        public static final int Success = 2001;

        public static final int NoType = 1001;
        public static final int InvalidType = 1002;
        public static final int PleaseRetry = 1041;

        public static final int NotReady = 1011;
        public static final int StoppedByUser = 1021;
        public static final int Failed = 1031;
    }

    /**
     * Binds the activity used for strings and dialogs, opens the preference stores and creates the
     * SDK object. Of the listener callbacks, only the finish and fail events drive the flow; the
     * rest only log.
     */
    public void createAdfurikun(String movie_reward_app_id, Activity activity) {
        mActivity = activity;

        AdRewardHelper.initialize(activity.getApplicationContext());

        mAdfurikunMovieReward = new AdfurikunMovieReward(movie_reward_app_id, activity);
        mAdfurikunMovieReward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
            @Override
            public void onPrepareSuccess() {
                // 動画準備完了
                Logger.d("AdReward: AdfurikunMovieRewardListener.onPrepareSuccess");
            }

            @Override
            public void onStartPlaying(MovieRewardData movieRewardData) {
                // 動画再生開始時
                Logger.d("AdReward: AdfurikunMovieRewardListener.onStartPlaying key:" + movieRewardData.adnetworkKey + ", name:" + movieRewardData.adnetworkName);
            }

            @Override
            public void onFinishedPlaying(MovieRewardData movieRewardData) {
                // 動画再生完了時
                Logger.d("AdReward: AdfurikunMovieRewardListener.onFinishedPlaying key:" + movieRewardData.adnetworkKey + ", name:" + movieRewardData.adnetworkName);

                // The finish counts only if the parameters from start are still set; otherwise no
                // request is sent and the user sees NoType.
                if (!TextUtils.isEmpty(paramAdRewardType) && !TextUtils.isEmpty(paramToken) && !TextUtils.isEmpty(paramFinishUrl)) {
                    Logger.d("AdReward: AdfurikunMovieRewardListener.onFinishedPlaying paramAdRewardType: " + paramAdRewardType);
                    Logger.d("AdReward: AdfurikunMovieRewardListener.onFinishedPlaying paramAdRewardType: " + paramToken);
                    Logger.d("AdReward: AdfurikunMovieRewardListener.onFinishedPlaying paramAdRewardType: " + paramFinishUrl);

                    requestFinishUrl();
                }
                else {
                    // The bracketed number marks which check produced the message, so each failure
                    // point shows a distinct tag.
                    String msg = mActivity.getString(R.string.msgs_try_later) + "[-106]";
                    processResult(AdRewardResultType.NoType, msg);
                }
            }

            @Override
            public void onFailedPlaying(MovieRewardData movieRewardData) {
                // 動画再生失敗時
                Logger.d("AdReward: AdfurikunMovieRewardListener.onFailedPlaying key:" + movieRewardData.adnetworkKey + ", name:" + movieRewardData.adnetworkName);

                String msg = mActivity.getString(R.string.msgs_try_later) + "[-107]";
                processResult(AdRewardResultType.Failed, msg);
            }

            @Override
            public void onAdClose(MovieRewardData movieRewardData) {
                // 広告を閉じた時
                Logger.d("AdReward: AdfurikunMovieRewardListener.onAdClose key:" + movieRewardData.adnetworkKey + ", name:" + movieRewardData.adnetworkName);
            }
        });

    }

    /**
     * Overload without a callback: results are then shown only as a dialog.
     */
    public void start(SparseArray params) {
        start(params, null);
    }

    public void start(SparseArray<String> params, final AdRewardResult result) {
        // Needs at least four entries, read by key 0 to 3 as type, ad id, token and finish URL. A
        // null or shorter array reports NoType before any field changes, so the previous callback
        // and parameters stay in place.
        if (params == null || params.size() < 4) {
            String msg = mActivity.getResources().getString(R.string.msgs_try_later) + "[-101]";
            processResult(AdRewardResultType.NoType, msg);

            return;
        }

        // The callback and parameters are replaced even when the type turns out to be invalid
        // below.
        mAdRewardResult = result;
        finishRequestLock = 0;
        paramAdRewardType = params.get(0);
        paramAdId = params.get(1);
        paramToken = params.get(2);
        paramFinishUrl = params.get(3);

        if (paramAdRewardType.equals("adfurikun_movie")) {
            if (mAdfurikunMovieReward != null) {

                // Saved with status "1" before playback, giving the token a five-field record that
                // requestFinishUrl can later mark "2"; the two-argument setUdNotFinished only
                // updates an existing record.
                AdRewardHelper.setUdNotFinished(paramToken, paramAdRewardType, paramAdId, paramFinishUrl, kAdRewardStatusStarted);

                // Playback is posted to the UI thread through the activity.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdfurikunMovieReward.play();
                    }
                });
            }
            else {
                String msg = mActivity.getResources().getString(R.string.msgs_try_later) + "[-102]";
                processResult(AdRewardResultType.NotReady, msg);
            }
        }
        else {
            String msg = mActivity.getResources().getString(R.string.msgs_try_later) + "[-103]";
            processResult(AdRewardResultType.InvalidType, msg);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // AdReward API（通信）
    ////////////////////////////////////////////////////////////////////////////
    protected void requestFinishUrl() {
        // Marks the record "2" before the lock check, so even a call that sends nothing leaves the
        // token resendable by processIfExistsPendingData.
        AdRewardHelper.setUdNotFinished(paramToken, kAdRewardStatusRequestedFinishUrl);

        // A second call while the lock is 1, such as a repeated finish event, sends no request.
        if (finishRequestLock <= 0) {
            if (TextUtils.isEmpty(paramFinishUrl)) {
                String msg = mActivity.getResources().getString(R.string.msgs_try_later) + "[-105]";
                processResult(AdRewardResultType.InvalidType, msg);
                return;
            }

            // Taken before the task starts; doInBackground releases it when a reply arrives.
            finishRequestLock = 1;

            try {
                HttpFinishRequest task = new HttpFinishRequest();
                // paramFinishUrl is a path appended to the base returned by Util.filterDomain. If
                // the URL cannot be built, only a stack trace is printed, the lock stays at 1 and
                // no result reaches the user.
                task.execute(new URL(Util.filterDomain("http://reward-api.example") + paramFinishUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs an empty form to the finish URL off the main thread and handles the reply there too;
     * processResult posts the user-facing part back to the UI thread.
     */
    private class HttpFinishRequest extends AsyncTask<URL, Void, String> {
        @Override
        protected String doInBackground(URL... urls) {
            URL url = urls[0];
            StringBuilder result = new StringBuilder();
            OkHttpClient client = new OkHttpClient();

            try {
                Request request;

                RequestBody body = new FormBody.Builder()
                        .build();
                request = new Request.Builder().url(url).post(body).build();

                Response response = client.newCall(request).execute();
                // Released as soon as any HTTP reply arrives, before parsing, so the dialog's
                // Retry can send again.
                finishRequestLock = 0;

                int status = response.code();

                // The body is read only for success codes; other codes leave result empty, so
                // responseStatus stays 0 and the default [-109] message is used.
                if (response.isSuccessful()) {
                    result.append(response.body().string());
                } else {
                    response.close();
                }

                Logger.d("AdReward/response/status: " + status);
                Logger.d("AdReward/response/body: " + result);

                // JSON "status" value; 0 when the body is empty, 9999 when it is not JSON or lacks
                // "status". "message" replaces the default only when "status" is present.
                int responseStatus = 0;
                String responseMessage = mActivity.getString(R.string.msgs_try_later) + "[-109]";

                if(!TextUtils.isEmpty(result.toString())) {
                    try {
                        JSONObject json = new JSONObject(result.toString());
                        if (json != null && json.has("status")) {
                            responseStatus = json.getInt("status");
                            if (json.has("message")) {
                                responseMessage = json.getString("message");
                            }
                        } else {
                            //error
                            responseStatus = 9999;
                        }
                    } catch (Throwable tx) {
                        Logger.d("AdReward: Could not parse malformed JSON: " + result.toString());
                        responseStatus = 9999;
                    }
                }

                Logger.d("AdReward: HttpFinishRequest: http status:" + status);
                Logger.d("AdReward: HttpFinishRequest: responseStatus:" + responseStatus);
                Logger.d("AdReward: HttpFinishRequest: responseMessage:" + responseMessage);

                // The outcome follows the HTTP code, not the JSON status: a 200 reply whose body
                // has "status":1 still counts as Success.
                if (status >= 200 && status < 300) {
                    // success

                    AdRewardHelper.setUdCompleted(paramToken, paramAdRewardType, paramAdId);
                    // Completed store gets type, ad id and timestamp under the token first, then
                    // the not-finished entry goes, so the token is never resent.
                    AdRewardHelper.deleteUdNotFinished(paramToken);

                    processResult(AdRewardResultType.Success, responseMessage);

                    // Clearing lets processIfExistsPendingData run again; processResult already
                    // copied these values for the callback.
                    paramAdRewardType = "";
                    paramAdId = "";
                    paramToken = "";
                    paramFinishUrl = "";
                }
                else if (status >= 400 && status < 500) {
                    // http error 4xx

                    AdRewardHelper.setUdNotFinished(paramToken, "" + responseStatus);

                    // Before this, the record's status field was overwritten with the JSON status,
                    // such as "0" or "9999", so it is no longer "2" and will not be resent; it is
                    // left for age pruning.
                    processResult(AdRewardResultType.Failed, responseMessage);

                    paramAdRewardType = "";
                    paramAdId = "";
                    paramToken = "";
                    paramFinishUrl = "";
                }
                else {
                    // http error 3xx
                    // http error 5xx
                    String msg = mActivity.getString(R.string.msgs_unexpected_err) + "[" + responseStatus + "]";

                    // For 3xx, 5xx and other codes the parameters and the "2" record are kept, so
                    // the dialog's Retry can call requestFinishUrl with the same values.
                    processResult(AdRewardResultType.PleaseRetry, msg);
                }

            } catch (MalformedURLException e) {
                Logger.d("AdReward: HttpFinishRequest: Exception:" + e.getMessage());

                String msg = mActivity.getString(R.string.msgs_unexpected_err) + "[-1]";
                processResult(AdRewardResultType.PleaseRetry, msg);

                // Released here because no reply arrived, so the assignment after execute was
                // never reached.
                finishRequestLock = 0;
            } catch (IOException e) {
                Logger.d("AdReward: HttpFinishRequest: Exception:" + e.getMessage());

                String msg = mActivity.getString(R.string.msgs_unexpected_err) + "[-1]";
                processResult(AdRewardResultType.PleaseRetry, msg);

                finishRequestLock = 0;
            }

            return result.toString();
        }
    }

    /**
     * Reports an outcome: snapshots the parameters on the calling thread, then on the UI thread
     * calls the callback first and shows the alert after it.
     */
    private void processResult(final int status, final String message) {

        Logger.d("AdReward: processResult: " + status + " ... " + message);

        // 呼び出し時点のパラメータを渡す（この後すぐにクリアされることがある）
        final String adRewardType = paramAdRewardType, adId = paramAdId, token = paramToken, finishUrl = paramFinishUrl;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdRewardResult != null) {
                    mAdRewardResult.completion(status, message, adRewardType, adId, token, finishUrl);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(message);

                // PleaseRetry gets a Retry button that reruns requestFinishUrl with whatever
                // parameters are stored at click time; other codes get OK with no action.
                switch (status) {
                    case AdRewardResultType.PleaseRetry:
                        builder.setPositiveButton(R.string.alert_btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                requestFinishUrl();
                            }
                        });
                        break;
                    default:
                        builder.setPositiveButton(R.string.alert_btn_ok, null);
                        break;
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////
    // AdRewardHelper
    //////////////////////////////////////////////////////////////////////////////////
    public void processIfExistsPendingData() {
        // Runs only when no request is in flight and no reward is in progress, so it never
        // overwrites active parameters.
        Logger.d("AdReward: processIfExistsPendingData onStart");

        if (finishRequestLock <= 0 && TextUtils.isEmpty(paramAdRewardType) && TextUtils.isEmpty(paramToken)) {

            // Not-finished record fields by index: 0 type, 1 ad id, 2 finish URL, 3 timestamp in
            // seconds, 4 status. Keys are 0 to n-1, so valueAt(i) matches key i.
            Map<String, SparseArray<String>> notFinishedList = AdRewardHelper.udNotFinished();
            Logger.d("AdReward: notfinished-list count " + ((notFinishedList != null) ? notFinishedList.size() : 0));

            for (Map.Entry<String, SparseArray<String>> entry : notFinishedList.entrySet()) {
                String _token = entry.getKey();
                SparseArray<String> _data = entry.getValue();

                if (_data != null && _data.size() >= 5) {
                    if (_data.valueAt(4).equals(kAdRewardStatusRequestedFinishUrl)) {

                        Logger.d("AdReward: pending-retry [" + _token + "] " + _data.toString());

                        paramAdRewardType = _data.valueAt(0);
                        paramAdId = _data.valueAt(1);
                        paramToken = _token;
                        paramFinishUrl = _data.valueAt(2);

                        requestFinishUrl();
                    }
                    else {
                        Logger.d("AdReward: pending-retry-chk [" + _token + "] invalid st" + _data.valueAt(4));
                        continue;
                        // -> invalid state, skip
                    }
                }
                else {
                    Logger.d("AdReward: pending-retry-chk [" + _token + "] invlid data");
                    continue;
                    // -> invaid data, skip
                }

                // Reached only after a resend; one record per call, since the lock would block
                // further sends and the parameters would be overwritten.
                break;
            }

            //ランダムで古いデータを削除
            long nowTimestamp = System.currentTimeMillis() / 1000;
            Random r = new Random();
            // Pruning happens on about one call in five: seed 0 to 9 prunes not-finished records,
            // seed 90 to 99 prunes completed ones, and the ranges never overlap. 2592000 is 30
            // times 86400 seconds, 1728000 is 20 times 86400.
            int seed = r.nextInt(100);
            if (seed < 10) {
                long thresholdNotFinishedTimestamp = nowTimestamp - 2592000L; //30日
                // Iterates the map read before any resend; records with fewer than five fields are
                // deleted outright.
                for (Map.Entry<String, SparseArray<String>> entry : notFinishedList.entrySet()) {
                    String _token = entry.getKey();
                    SparseArray<String> _data = entry.getValue();

                    if (_data != null && _data.size() >= 5) {
                        long timeStamp = Long.parseLong( _data.valueAt(3) ); //unix-timestamp
                        if (timeStamp < thresholdNotFinishedTimestamp) {
                            Logger.d("AdReward: delete-notfinished [" + _token + "] " + _data.toString());
                            AdRewardHelper.deleteUdNotFinished(_token);
                        }
                    }
                    else {
                        AdRewardHelper.deleteUdNotFinished(_token);
                    }
                }
            }

            if (seed >= 90) {
                long thresholdFinishedTimestamp = nowTimestamp - 1728000L; //20日
                // Completed record fields: 0 type, 1 ad id, 2 timestamp in seconds; records with
                // fewer than three are deleted.
                Map<String, SparseArray<String>> completedList = AdRewardHelper.udCompleted();

                for (Map.Entry<String, SparseArray<String>> entry : completedList.entrySet()) {
                    String _token = entry.getKey();
                    SparseArray<String> _data = entry.getValue();

                    if (_data != null && _data.size() >= 3) {
                        long timeStamp = Long.parseLong( _data.valueAt(2) ); //unix-timestamp
                        if (timeStamp < thresholdFinishedTimestamp) {
                            Logger.d("AdReward: delete-completed [" + _token + "] " + _data.toString());
                            AdRewardHelper.deleteUdCompleted(_token);
                        }
                    }
                    else {
                        AdRewardHelper.deleteUdCompleted(_token);
                    }
                }
            }

        }
    }

    /**
     * Pending records are checked only once createAdfurikun has created the SDK object.
     */
    public void onStart() {
        if (mAdfurikunMovieReward != null) {
            mAdfurikunMovieReward.onStart();

            getInstance().processIfExistsPendingData();
        }
    }

    public void onResume() {
        if (mAdfurikunMovieReward != null) {
            mAdfurikunMovieReward.onResume();
        }
    }

    public void onPause() {
        if (mAdfurikunMovieReward != null) {
            mAdfurikunMovieReward.onPause();
        }
    }

    public void onStop() {
        if (mAdfurikunMovieReward != null) {
            mAdfurikunMovieReward.onStop();
        }
    }

    /**
     * After this, start reports NotReady and the lifecycle calls do nothing until createAdfurikun
     * runs again.
     */
    public void onDestroy() {
        if (mAdfurikunMovieReward != null) {
            mAdfurikunMovieReward.onDestroy();
            mAdfurikunMovieReward = null;
        }
    }
}
