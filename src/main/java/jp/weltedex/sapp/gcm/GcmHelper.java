/*
 * Registers the device with Google Cloud Messaging and keeps the registration ID per app version.
 * getRegistrationId returns the saved ID, or "" when none is stored or it was saved under another
 * versionCode, so the caller can then call registerInBackground. That method gets an ID off the
 * main thread and posts it to the backend with uid and the common URL parameters. The ID is stored
 * only when the server answers status 1. All state lives in a private SharedPreferences file named
 * after MainActivity.
 */
package jp.weltedex.sapp.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;

import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GcmHelper
{
	private Context mContext;
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public GcmHelper(Context context)
	{
		mContext = context.getApplicationContext();
		logDebug("GCM helper created.");
	}

	public void logDebug(String msg)
	{
		Logger.d(msg);
	}

	// プレイサービスが利用可能かどうかの確認
	public boolean checkPlayServices(Activity act)
	{
		logDebug("checkPlayServices started");
		boolean existsFlg = false;
		try
		{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			logDebug("resultCode is " + String.valueOf(resultCode));
			// Only SUCCESS returns true. A non-recoverable code is also logged, a recoverable one
			// returns false without logging, and an exception is reported and gives false.
			if (resultCode == ConnectionResult.SUCCESS)
			{
				existsFlg = true;
			}
			else if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				logDebug("This device is not supported.");
			}
		}
		catch (Exception e)
		{
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		return existsFlg;
	}

	// 登録IDの取得
	public String getRegistrationId()
	{
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if ("".equals(registrationId))
		{
			logDebug("Registration not found.");
			return "";
		}

		// アプリバージョンの整合性を確認
		// アップデートを行っていた場合登録IDが変わっている可能性がある
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion)
		{
			logDebug("App version changed.");
			return "";
		}
		return registrationId;
	}

	// アプリの設定値を保管するSharedPreferencesを取得
	private SharedPreferences getGCMPreferences()
	{
		return mContext.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	// 現在のバージョンを取得（アップデート後登録IDが変わる可能性がある）
	private int getAppVersion()
	{
		try
		{
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			GoogleAnalyticsManager.sendCrashReport(e);
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	// 登録IDを取得する
	// プロジェクトに紐付けられたレジストレーションID。バックグラウンドで実行されていなければならない。
	public void registerInBackground()
	{
		// register and the HTTP post both block, so they run in doInBackground. onPostExecute then
		// logs the result on the main thread.
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// GoogleCloudMessagingインスタンスを作成
				// GoogleCloudMessagingクラスはGoogleCloudMessagingの登録に必要なクラス
				String msg = "";
				try
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

					// registerメソッドでSenderIDを指定してRegistrationIDを取得
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";

					// registerメソッドの成功後に行う処理
					// sendRegistrationIdToBackend: 端末のID、登録IDなどのデータをサーバーに送信し保存するメソッド
					if (sendRegistrationIdToBackend(regid))
					{
						// 送信に成功した登録ID等のデータを保管
						storeRegistrationId(regid);
					}
				}
				catch (IOException ex)
				{
					GoogleAnalyticsManager.sendCrashReport(ex);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg)
			{
				logDebug(msg);
			}
		}.execute(null, null, null);
	}

	// 登録IDをサーバーに送信する
	private boolean sendRegistrationIdToBackend(String regId)
	{
		OkHttpClient client = new OkHttpClient();

		try
		{
			RequestBody formBody;
			Request request;
			
			FormBody.Builder builder = new FormBody.Builder();

			String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
			builder.add("uid", uid);
			
			// パラメーター設定
			Map<String, String> urlParams = Util.getUrlParams();
			for (Map.Entry<String, String> param : urlParams.entrySet())
			{
				builder.add(param.getKey(), param.getValue());
			}
			builder.add("device_token",regId);

			// リクエスト生成
			formBody = builder.build();
			
			request = new Request.Builder().url(Util.filterDomain("http://api.example/rewrite/index.php?rewrite=api/register_device_token.php")).post(formBody).build();

			Response response = client.newCall(request).execute();

			// A non-2xx response closes the body and throws. The catch below then makes the method
			// return false.
			if (!response.isSuccessful())
			{
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			// ボディーテキスト取得
			int status = response.code();
			String bodyText = response.body().string();
			logDebug("GcmHelper/response/status: " + status);
			logDebug("GcmHelper/response/body: " + bodyText);
			
			// JSONオブジェクト生成
			JSONObject body = new JSONObject(bodyText);
			// Only a JSON body whose status is the integer 1 counts as accepted. {"status":0}
			// returns false, and a missing key throws JSONException, which is caught and also
			// gives false.
			if(1 == body.getInt("status")) return true;
		}
		catch (Exception e)
		{
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		return false;
	}

	// 登録IDを保管する
	private void storeRegistrationId(String regId)
	{
		SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		logDebug("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; this runs on the AsyncTask worker thread, not the main
		// thread.
		editor.commit();
	}
}
