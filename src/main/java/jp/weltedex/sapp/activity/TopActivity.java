/*
 * Shows a start screen, schedules an hourly alarm for AlarmReceiver, makes sure a UID is stored
 * and then opens MainActivity. Each onResume starts TopTask, which waits one second, creates and
 * saves a UID if none exists, and broadcasts TOP_ACTION. The receiver registered in onResume
 * catches that broadcast, starts MainActivity with any saved referrer and closes this screen.
 */
package jp.weltedex.sapp.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.receiver.AlarmReceiver;

public class TopActivity extends Activity {
	public static final String TAG = "TopActivity";

	/** TOP画面用Task開始アクション */
	public static final String TOP_ACTION = "jp.weltedex.activity.TOP";

	/**
	 * TopTask完了時にメイン画面へ遷移する
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Starts MainActivity when TopTask's broadcast arrives, adding the stored referrer as an
		// extra only when it is not empty.
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent mainIntent = new Intent(context, MainActivity.class);

			// 流入元広告があれば
			String referrer = Preferences.getInstance().getString(Preferences.Key.REFERRER_NAME, null);
			if( !TextUtils.isEmpty(referrer)) {
				mainIntent.putExtra("referrer", referrer);
			}

			startActivity(mainIntent);
			// Finishing here means Back from MainActivity does not return to this screen.
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_top);

		// 一時間毎のアラーム
		Intent launchIntent = new Intent(this, AlarmReceiver.class);
		// The same request code and intent are used on every launch, so setRepeating replaces the
		// earlier alarm instead of adding another; the first one fires an hour from now.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, launchIntent, 0);

		AlarmManager alarmManager =
				(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long interval = AlarmManager.INTERVAL_HOUR;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(TOP_ACTION);
		// The receiver is active only between onResume and onPause. A broadcast sent while the
		// screen is paused is missed, but the next onResume runs the task again.
		registerReceiver(receiver, filter);

		new TopTask(this, TOP_ACTION).execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
	}

	/**
	 * TOP画面初期処理を行う非同期タスク
	 */
	private class TopTask extends AsyncTask<String, Void, String> {
		public static final String TAG = "TopTask";
		public static final String RESULT = "RESULT";

		private Context mContext;
		private String mAction;

		public TopTask(Context context, String action) {
			mContext = context;
			mAction = action;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// 1秒Sleep
				Thread.sleep(1000);

				// UIDの取得
				String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
				// ない場合は新規作成
				if(uid == null) {
					// A random UUID without its hyphens gives 32 hexadecimal characters.
					uid = UUID.randomUUID().toString().replaceAll("-", "");
					// UIDの保持
					Preferences.getInstance().putString(Preferences.Key.UID_NAME, uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			// The result is not used; onPostExecute only sends the broadcast.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A broadcast with only the action set, which the receiver registered in onResume
			// picks up.
			Intent intent = new Intent(mAction);

			mContext.sendBroadcast(intent);
		}
	}
}
