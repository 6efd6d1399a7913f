/*
 * On each broadcast, fetches a notification payload from a server on a background task and, when
 * its version_number is at least the version stored locally, posts a notification and stores
 * version_number + 1 so the same payload is not shown again. onReceive only starts the task;
 * doInBackground does the HTTP GET, reads the local row, compares, notifies and updates. Any
 * exception is printed and sent as a crash report, and the task then returns null.
 */
package jp.weltedex.sapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.TopActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;
import jp.weltedex.sapp.db.AppDatabase;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

	public AlarmReceiver() {
		super();
	}

	// Notification ID to allow for future updates
	private static final int NOTE_ID = 1100;
	private static final String NOTIFICATION_ACTION = "jp.karepet.rest.NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("onReceive");
		try {
			// A new task runs for each broadcast; onReceive returns at once while the fetch
			// continues on the AsyncTask background thread.
			AlarmTask notificationTask = new AlarmTask(context, NOTIFICATION_ACTION);
			notificationTask.execute(Util.filterDomain("https://api.sample-game.example/rewrite/index.php?rewrite=api%2Fnotification.php"));
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
	}


	private class AlarmTask extends AsyncTask<String, Void, String> {
		private Context mContext;
		private String mAction;
		public final static String HTTP_RESPONSE = "httpResponse";

		public AlarmTask(Context context, String action) {
			mContext = context;
			mAction = action;
		}

		@Override
		protected String doInBackground(String... params) {
			String resultString = null;
			AppDatabase db = null;
			OkHttpClient client = new OkHttpClient();
			try {
				final String url = params[0];
				final Request request = new Request.Builder().url(url).get().build();
				final Response response = client.newCall(request).execute();
				// An empty string marks a completed call with a failed status or an empty body, as
				// distinct from null, which marks an exception.
				resultString = "";
				if (response.isSuccessful()) {
					String json = response.body().string();
					if (TextUtils.isEmpty(json)) {
						// json is empty
					} else {
						int serverVersion;
						String id;
						int localVersion;
						JSONObject jsonObj = new JSONObject(json);
						db = new AppDatabase(mContext);
						String[] labels = {"_id", "version"};
						// Only the first row is read, with _id at column 0 and version at column 1
						// in the order of labels; with no rows, reading column 0 throws and the
						// catch closes the database.
						Cursor cursor = db.queryAll("notification", labels);
						cursor.moveToNext();
						id = cursor.getString(0);
						localVersion = cursor.getInt(1);
						cursor.close();
						Logger.d(String.valueOf(localVersion));
						serverVersion = jsonObj.getInt("version_number");
						// Example: local 3, server 3 posts a notification and stores 4; the next
						// fetch still at 3 finds 4 > 3 and stays silent until the server reaches
						// 4.
						if (localVersion <= serverVersion) {
							NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent notificationIntent = new Intent(mContext, TopActivity.class);
							// Tapping the notification opens TopActivity.
							PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
							Notification n = new NotificationCompat.Builder(mContext)
											.setAutoCancel(true)
											.setContentTitle(jsonObj.getString("title"))
											.setContentText(jsonObj.getString("body"))
											.setSmallIcon(R.drawable.ic_launcher)
											.setContentIntent(contentIntent)
											.setWhen(System.currentTimeMillis()).build();
							n.defaults |= Notification.DEFAULT_SOUND;
							n.flags |= Notification.FLAG_AUTO_CANCEL;
							// The fixed NOTE_ID makes each new notification replace the previous
							// one rather than stack.
							notificationManager.notify(NOTE_ID, n);
							ContentValues values = new ContentValues();
							// The version is stored as text, e.g. server 7 writes "8", and it is
							// read back with getInt.
							values.put("version", String.valueOf(serverVersion + 1));
							db.update("notification", values, id);
						}
						// An exception thrown earlier closes it in the catch below.
						db.close();
						// The raw body is returned only after a non-empty body was processed,
						// whether or not a notification was posted.
						resultString = json;
					}
				} else {
					// On success the body is consumed by string() above, so only this branch
					// closes the response here.
					response.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
				if (db != null) {
					db.close();
				}
				resultString = null;
			}

			return resultString;
		}

		/**
		 * The result is not used.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
	}

}
