/*
 * Drives MainActivity's JavaScript bridge, its media players, its WebViewClient, its options menu
 * and the back key under Robolectric. It uses helpers inherited from AppRunner to launch the
 * activity, call bridge methods by name, run the main looper and read the last URL the WebView
 * loaded. Before each test, fake media is registered for two local URLs. Timed tests move the main
 * looper clock forward by hand, so playback positions come out as exact millisecond values.
 */
package jp.weltedex.sapp.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import jp.weltedex.sapp.AppRunner;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.extension.ExVoiceMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppRunner {
    private static final String SOUND = "http://127.0.0.1/sound.mp3";
    private static final String VOICE = "http://127.0.0.1/voice.mp3";

    @Before
    public void setUp() throws Exception {
        // Robolectric's MediaPlayer shadow plays only data sources that have media info; each clip
        // here lasts 60000 ms and is ready with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void overwriteUidStoresItSetsCookiesAndCallsThePage() throws Exception {
        MainActivity main = launch();
        String before = main.getUUID();
        // The argument holds the new uid, the overwrite type and the callback name, split by
        // slashes, as the expected call shows: onOverwrite('transfer','newuid',<old uid>).
        js(main, "overwriteUID", "newuid/transfer/onOverwrite");
        waitFor(() -> ("javascript:onOverwrite('transfer','newuid','" + before + "');").equals(lastUrl(main)));
        assertEquals("newuid", main.getUUID());
        String cookies = CookieManager.getInstance().getCookie("http://127.0.0.1:" + server.getPort() + "/index.php");
        assertTrue(cookies, cookies.contains("overwrite_type=transfer") && cookies.contains("overwrite_after_uid=newuid")
                && cookies.contains("overwrite_before_uid=" + before));

        // Takes the expires attribute out of the first logged cookie string for the transfer type.
        String expires = logs("overwrite_type=transfer").get(0).split("expires=")[1].split(";")[0];
        long expiresIn = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US).parse(expires).getTime()
                - System.currentTimeMillis();
        // Dividing by 86400000 ms per day and rounding absorbs the seconds between setting the
        // cookie and this check, so an expiry 180 days ahead reads as 180.
        assertEquals(180, Math.round(expiresIn / 86400000.0));
    }

    @Test
    public void bgmLoopsPausesAndStartsAgainWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = launchController();
        MainActivity main = controller.get();
        js(main, "bgm", SOUND);
        assertTrue(main.mPlayer.isPlaying());
        assertTrue(main.mPlayer.isLooping());
        // Pausing the activity pauses the music, and resuming starts it again.
        controller.pause();
        assertFalse(main.mPlayer.isPlaying());
        controller.resume();
        assertTrue(main.mPlayer.isPlaying());
        js(main, "stopMediaPlayer");
        assertFalse(main.mPlayer.isPlaying());
    }

    @Test
    public void clickLoadsTheSoundOnceAndPlaysIt() throws Exception {
        MainActivity main = launch();
        js(main, "click", SOUND);
        int soundId = main.mPool.soundID;
        js(main, "click", SOUND);
        // Clicking the same URL a second time keeps the same sound ID, so the clip is loaded only
        // once.
        assertEquals(soundId, main.mPool.soundID);
        js(main, "playSound");
        // One playSound call gives exactly one recorded playback of the clip.
        assertEquals(1, shadowOf(main.mPool).getPathPlaybacks(SOUND).size());
        Object before = main.mPool;
        js(main, "stopSoundPool");
        // stopSoundPool swaps in a new pool object rather than only stopping the old one.
        assertNotSame(before, main.mPool);
    }

    @Test
    public void voicePlaysOnceWithoutRestartAndResumesWhereItPaused() throws Exception {
        ActivityController<MainActivity> controller = launchController();
        MainActivity main = controller.get();
        js(main, "playVoice", VOICE);
        ExVoiceMediaPlayer voice = (ExVoiceMediaPlayer) field(main, "mVoice");
        assertFalse(voice.isLooping());
        // Two seconds of looper time while the voice plays move its position to 2000 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second playVoice during playback is ignored: the URL stays VOICE and the position is
        // not reset.
        js(main, "playVoice", SOUND);
        assertEquals(VOICE, voice.musicUrl);
        assertEquals(2000, voice.getCurrentPosition());

        controller.pause();
        // Five seconds pass while the activity is paused, yet the position after resume is still
        // 2000, so playback continues from where it stopped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        idle();
        assertTrue(voice.isPlaying());
        assertEquals(2000, voice.getCurrentPosition());
        js(main, "stopVoice");
        // stopVoice replaces the player with a new instance.
        assertNotSame(voice, field(main, "mVoice"));
    }

    @Test
    public void externalAppAndAlertMessage() throws Exception {
        MainActivity main = launch();
        js(main, "startExternalApp", "https://store.example/app");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());

        // A handler that web pages may not open is not reached from the page.
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
        // The filter has only the default category and the file scheme.
        files.addCategory(Intent.CATEGORY_DEFAULT);
        files.addDataScheme("file");
        ComponentName viewer = new ComponentName("other.app", "other.app.FileViewer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, files);
        js(main, "startExternalApp", "file:///data/data/jp.weltedex.sapp/shared_prefs/uid.xml");
        // Null here means the intent started for the file URL matches no activity, not even the
        // viewer registered above.
        assertNull(main.getPackageManager().resolveActivity(shadowOf(main).getNextStartedActivity(), 0));

        // The page's bridge runs on a thread of its own.
        Thread bridge = new Thread(() -> {
            try {
                js(main, "showAlertMessage", "テキスト");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // An exception on another thread would not fail the test by itself, so the handler keeps
        // it and the test checks it after join.
        Throwable[] failure = new Throwable[1];
        bridge.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        bridge.start();
        bridge.join();
        assertNull(failure[0]);
        // Runs pending main-looper work before the alert text is read.
        idle();
        assertEquals("テキスト", message());
        assertEquals("OK", alert().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void webViewClientNavigationLoadingAndNetworkError() throws Exception {
        MainActivity main = launch();
        WebView view = main.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Store links and the chat app's message link both go to an outside activity, and the
        // client reports the URL as handled.
        for (String outside : new String[]{"market://details?id=x", "http://line.naver.jp/R/msg/text/?hello"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, outside));
            assertEquals(outside, shadowOf(main).getNextStartedActivity().getDataString());
        }
        String loadedBefore = lastUrl(main);
        // Returning false for another host leaves that load to the WebView itself, so the activity
        // loads nothing new.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.test/page"));
        assertEquals(loadedBefore, lastUrl(main));

        String page = "http://127.0.0.1/page.php?a=1";
        // A URL on the app's own host is taken over and loaded again with uid, device_code and
        // app_version added, and its own a=1 is kept.
        assertTrue(client.shouldOverrideUrlLoading(view, page));
        Uri loaded = Uri.parse(lastUrl(main));
        assertEquals("1", loaded.getQueryParameter("a"));
        assertEquals(main.getUUID(), loaded.getQueryParameter("uid"));
        assertEquals(main.getUUID(), loaded.getQueryParameter("device_code"));
        assertEquals("1.0", loaded.getQueryParameter("app_version"));

        // Page start shows a loading dialog, and page finish dismisses it.
        client.onPageStarted(view, page, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(view, page);
        assertFalse(loading.isShowing());

        client.onPageStarted(view, page, null);
        // A network error replaces the loading dialog, loads the bundled error page and shows an
        // alert titled with network_error.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net", page);
        assertFalse(ShadowDialog.getLatestDialog() == loading);
        assertEquals("file:///android_asset/error.html", lastUrl(main));
        assertEquals(main.getString(R.string.network_error), shadowOf(alert()).getTitle());
        // The alert's positive button loads the failed page again.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page, lastUrl(main));
    }

    @Test
    public void optionsMenuAndBackKey() throws Exception {
        MainActivity main = launch();
        Menu menu = shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.update_menu, 0);
        assertEquals(1, shadowOf(main.mWebView).getReloadInvocations());
        menu.performIdentifierAction(R.id.clear_cache, 0);
        assertTrue(shadowOf(main.mWebView).wasClearCacheCalled());

        shadowOf(main.mWebView).setCanGoBack(true);
        // With history, back goes back in the WebView, and the key counts as handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(main.mWebView).setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without history, the second press does not call goBack, so the count stays at one.
        assertEquals(1, shadowOf(main.mWebView).getGoBackInvocations());

        menu.performIdentifierAction(R.id.exit_menu, 0);
        assertTrue(main.isFinishing());
    }
}
