/*
 * Sends locally recorded purchases to a server in the background and reports the outcome by local
 * broadcast. doInBackground first marks older subscription rows as superseded. It then posts each
 * purchased row still in BILLING_OK as a form-encoded request, and when the server answers with
 * body 1 it moves that row to PLATINUM_OK through BillingDatabase.updateBillingState. Each step
 * opens and closes its own BillingDatabase, and onPostExecute broadcasts RESULT as "true" if at
 * least one row was accepted, null otherwise.
 */
package jp.weltedex.sapp.billingv3;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

public class BillingTask extends AsyncTask<Void, Void, String> {

    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";

    public static final String RESPONSE_BODY_OK = "1";
    protected String mSendUrl;
    protected Context mContext;
    protected String mAction;

    public BillingTask(Context context, String url) {
        mContext = context;
        mSendUrl = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        Logger.d("IN, params= " + params);
        String result = null;
        // Runs before the BILLING_OK query below, so rows it moves to OLD_PURCHASE_TOKEN are not
        // sent.
        checkSubsOldPurchaseToken();

        BillingDatabase billingDatabase = new BillingDatabase(mContext);
        try {
            Cursor cursor = billingDatabase.queryByBillingState(BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK);
            Logger.d("cursor= " + cursor);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

            while (cursor.moveToNext()) {
                String strUrl = "";
                int columnIndex = cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ITEM_TYPE_COL);
                String columnValue = cursor.getString(columnIndex);
                Logger.d("columnIndex = " + columnIndex + " columnValue= " + columnValue);
                // item_type picks the endpoint, since inapp and subs rows each have their own URL
                // passed through Util.filterDomain.
                if (columnValue.equals("inapp")) {
                    strUrl = Util.filterDomain("https://billing.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php");
                }
                if (columnValue.equals("subs")) {
                    strUrl = Util.filterDomain("https://billing.example/rewrite/index.php?rewrite=api/purchase_platinum_subs_android.php");
                }
                URL url = new URL(strUrl);
                Logger.d("url= " + url);
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("POST");
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(true); //送信できるようにtrueを設置

                OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
                int i = 0;
                String[] columnNames = cursor.getColumnNames();
                Logger.d("columnNames = " + columnNames);
                // The body is name=value pairs in BILLING_COLUMNS order, with values URL-encoded
                // as UTF-8; a null or empty value writes no pair but still gets its separator.
                for (String columnName : columnNames) {
                    if (i > 0)
                        osw.write("&");
                    i++;
                    columnIndex = cursor.getColumnIndexOrThrow(columnName);
                    columnValue = cursor.getString(columnIndex);
                    Logger.d("columnIndex = " + columnIndex + " columnValue= " + columnValue);

                    if (!TextUtils.isEmpty(columnValue))
                        osw.write(columnName + "=" + URLEncoder.encode(columnValue, "UTF-8"));
                }
                osw.write("\n");
                osw.flush();
                osw.close();
                con.connect();

                int responseCode = con.getResponseCode();
                Logger.d("responseCode: " + responseCode);

                // Only HTTP 200 is read, and its lines are joined without line breaks, so a body
                // of 1 followed by a newline still equals RESPONSE_BODY_OK. With any other answer
                // the row stays in BILLING_OK and a later execution sends it again.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    String body = "";
                    while ((line = reader.readLine()) != null) {
                        Logger.d("line: " + line);
                        body += line;
                    }
                    if (RESPONSE_BODY_OK.equals(body)) {
                        Logger.d("Platinum grant successfull: " + cursor.getLong(0));
                        // Column 0 is _id because BILLING_COLUMNS lists it first.
                        billingDatabase.updateBillingState(cursor.getLong(0), BillingDatabase.BILLING_STATE_PLATINUM_OK, "billing successful");
                        result = "true";
                    }
                }
                con.disconnect();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            if(billingDatabase != null){
                billingDatabase.close();
            }
        }
        return result;
    }

    /**
     * Takes purchased subs rows in BILLING_OK, newest first, keeps the first one and marks every
     * other row with that row's product_id as OLD_PURCHASE_TOKEN. Only the newest row's product is
     * compared: with rows 7 (p1), 5 (p2) and 3 (p1), only row 3 is marked and row 5 is left alone.
     * With no matching rows nothing happens.
     */
    private void checkSubsOldPurchaseToken() {
        Logger.d("IN");
        String product_id;
        long id;
        BillingDatabase billingDatabase = new BillingDatabase(mContext);
        Cursor cursor = billingDatabase.getByItemTypeDesc("purchased","subs", BillingDatabase.BILLING_STATE_BILLING_OK);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            product_id = cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL));
            Logger.d("最新のSubsプロダクト product_id= " + product_id);
            id = cursor.getLong(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL));
            Logger.d("最新のSubsプロダクト id= " + id);
            while (!cursor.isAfterLast()) {
                String _product_id = cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL));
                Logger.d("比較用のSubsプロダクト _product_id= " + _product_id);
                long _id = cursor.getLong(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL));
                Logger.d("比較用のSubsプロダクト _id= " + _id);
                // The newest row is skipped by its id. cursor.getLong(0) equals _id here because
                // SELECT * puts _id first, and each update also appends a history row.
                if (id != _id && product_id.equals(_product_id)) {
                    Logger.d("old purchase token update Status: id= " + _id);
                    billingDatabase.updateBillingState(cursor.getLong(0), BillingDatabase.BILLING_STATE_OLD_PURCHASE_TOKEN, "billing state old purchase token");
                }
                cursor.moveToNext();
            }
        }
        if (billingDatabase != null) {
            billingDatabase.close();
        }
        Logger.d("OUT");
    }

    @Override
    protected void onPostExecute(String result) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process;
        // RESULT carries "true" or null.
        Intent intent = new Intent(ACTION);
        intent.putExtra(RESULT, result);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(intent);
    }
}
