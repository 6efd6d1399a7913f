/*
 * Checks the notice path from TopActivity's hourly alarm, through AlarmReceiver, to the
 * NotificationManager. serverVersion has AppRunner's answer reply to api/notification.php with a
 * given version_number. fire runs the receiver directly and counts what it posts, and
 * storedVersion reads the version kept in the notification table. Together they pin the rule: a
 * notice is posted only when the server version is at least the stored one, and the stored version
 * then becomes the server version plus one.
 */
package jp.weltedex.sapp.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.weltedex.sapp.AppRunner;
import jp.weltedex.sapp.activity.TopActivity;
import jp.weltedex.sapp.db.AppDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void serverVersion(int version) {
        answer("api/notification.php", 200,
                "{\"version_number\":" + version + ",\"title\":\"お知らせ\",\"body\":\"本文\"}");
    }

    /** Notifications posted by one alarm. */
    private int fire() throws Exception {
        new AlarmReceiver().onReceive(app, new Intent());
        drainTasks();
        int posted = shadowOf(notifications).size();
        // Clearing here makes the next fire count only its own notices.
        notifications.cancelAll();
        return posted;
    }

    private int storedVersion() {
        AppDatabase db = new AppDatabase(app);
        Cursor c = db.queryAll("notification", new String[]{"version"});
        // Reads the first row only, so callers expect the table to hold one.
        c.moveToFirst();
        int version = c.getInt(0);
        c.close();
        db.close();
        return version;
    }

    @Test
    public void hourlyAlarmPostsANoticeOncePerVersion() throws Exception {
        serverVersion(3);
        Robolectric.buildActivity(TopActivity.class).create();
        // Creating TopActivity is what schedules the alarm; the test takes the next scheduled one
        // and checks that it repeats hourly.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        alarm.operation.send();
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("お知らせ", shadowOf(notice).getContentTitle());
        assertEquals("本文", shadowOf(notice).getContentText());
        assertEquals(TopActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        notifications.cancelAll();

        // With the server still at version 3, the stored version is now 4, so this send posts
        // nothing.
        alarm.operation.send();
        drainTasks();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void noticeVersionRule() throws Exception {
        AppDatabase db = new AppDatabase(app);
        ContentValues values = new ContentValues();
        values.put("version", 5);
        // Seeds a stored version of 5 before any reply.
        db.update("notification", values, "1");
        db.close();

        // Trace: 4 is below 5, so nothing is posted and 5 is kept; 5 posts and stores 6; 9 posts
        // and stores 10, so skipped versions still post.
        serverVersion(4);
        assertEquals(0, fire());
        assertEquals(5, storedVersion());
        serverVersion(5);
        assertEquals(1, fire());
        assertEquals(6, storedVersion());
        serverVersion(9);
        assertEquals(1, fire());
        assertEquals(10, storedVersion());
        // An empty body posts nothing.
        answer("api/notification.php", 200, "");
        assertEquals(0, fire());
    }

    @Test
    public void emptyNotificationTablePostsNothing() throws Exception {
        // Opening AppDatabase once makes its database exist before raw SQLite empties the table.
        new AppDatabase(app).close();
        SQLiteDatabase db = app.openOrCreateDatabase(AppDatabase.DATABASE_NAME, 0, null);
        db.delete("notification", null, null);
        db.close();
        serverVersion(9);
        assertEquals(0, fire());
    }
}
