/*
 * Uploads the whole local billing database file to mSendUrl in the background as one multipart
 * form POST. The form also carries the stored uid and the pairs from Util.getUrlParams and
 * Util.getSystemInfo. The response is only logged, and any failure is passed to
 * GoogleAnalyticsManager.sendCrashReport; the task returns null either way.
 */
package jp.weltedex.sapp.billingv3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BillingReportTask extends AsyncTask<Void, Void, Void> {

    public static final String RESPONSE_BODY_OK = "1";
    protected String mSendUrl;
    protected Context mContext;

    public BillingReportTask(Context context, String url) {
        mContext = context;
        mSendUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();
        try {

            MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
            requestBuilder.setType(MultipartBody.FORM);
            Preferences p = Preferences.getInstance();
            // With no stored uid the default here is null.
            String uid = p.getString(Preferences.Key.UID_NAME, null);
            requestBuilder.addFormDataPart("uid", uid);

            Map<String, String> urlParams = Util.getUrlParams();
            for(Iterator<Map.Entry<String, String>> it = urlParams.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                requestBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            Map<String, String> systemInfo = Util.getSystemInfo();
            for(Iterator<Map.Entry<String, String>> it = systemInfo.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                requestBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            // Sends the file at the path of billing.db, the name BillingDatabase opens, as raw
            // bytes under the field billing_db, with its content as it is on disk at this moment.
            requestBuilder.addFormDataPart("billing_db", "billing.db", RequestBody.create(MediaType.parse("application/octet-stream"), mContext.getDatabasePath("billing.db")));
            Request request = new Request.Builder()
                    .url(mSendUrl)
                    .post(requestBuilder.build())
                    .build();
            Response response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException, so it takes the same crash-report path as
            // network errors.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            int statusCode = response.code();//ステータスコード
            String body = response.body().string();

            Logger.d("BillingReportTask/request/status: "+statusCode);
            Logger.d("BillingReportTask/request/body: "+body);
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        return null;
    }
}
