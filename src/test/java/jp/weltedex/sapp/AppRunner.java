package jp.weltedex.sapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.activity.TopActivity;
import jp.weltedex.sapp.adreward.AdReward;
import jp.weltedex.sapp.adreward.AdRewardHelper;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.nativesdk.FanBanner;
import jp.weltedex.sapp.nativesdk.FanInterstitial;
import com.android.vending.billing.IInAppBillingService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, and plays the game's server on this machine. A test class
 * that extends it gets a fresh server for each test.
 */
public abstract class AppRunner {
    /** The server's answers by API (the rewrite parameter) or else by path; none gets 404. */
    public static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    public static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    protected MockWebServer server;

    @Before
    public void startServerAndResetApp() throws Exception {
        resetStatics();
        server = startServer();
    }

    /** Lets the app's background work end inside the test, then stops the server. */
    @After
    public void stopServer() throws Exception {
        drainTasks();
        System.clearProperty("sapp.server");
        server.shutdown();
    }

    public static MockWebServer startServer() throws Exception {
        answers.clear();
        requests.clear();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse answer = answers.get(key(request));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("sapp.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    public static String key(RecordedRequest request) {
        String api = request.getRequestUrl().queryParameter("rewrite");
        return api != null ? api : request.getRequestUrl().encodedPath();
    }

    public static List<RecordedRequest> requestsTo(String key) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (key(request).equals(key)) {
                found.add(request);
            }
        }
        return found;
    }

    public static void answer(String path, int code, String body) {
        answers.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** TopActivity, its TopTask, then the MainActivity that it starts. */
    public static MainActivity launch() throws Exception {
        return launchController().get();
    }

    public static ActivityController<MainActivity> launchController() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(top).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        waitIdle(field(main.get(), "mHelper"));
        return main;
    }

    /** Waits until the billing helper is set up and runs no query. */
    public static void waitIdle(Object iabHelper) {
        waitFor(() -> (Boolean) field(iabHelper, "mSetupDone") && !(Boolean) field(iabHelper, "mAsyncInProgress"));
        idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the AsyncTasks started so far, which run one after another, then idles. */
    public static void drainTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of the page's bridge, as the page does. */
    public static void js(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(activity.mWebView).getJavascriptInterface("jsInterface");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The app's log lines that hold the given text. */
    public static List<String> logs(String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest alert's message, or null when none was shown. */
    public static String message() {
        return alert() == null ? null : shadowOf(alert()).getMessage().toString();
    }

    public static String lastUrl(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    /** A private field of the app's own, read as the test needs it. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the parent class
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Static state that a process keeps and that one test must not hand to the next. */
    public static void resetStatics() throws Exception {
        clear(AdReward.class, null, "mAdReward");
        clear(AdRewardHelper.class, null, "prefsNotFinished");
        clear(AdRewardHelper.class, null, "prefsCompleted");
        clear(FanBanner.class, FanBanner.getInstance(), "adView");
        clear(FanInterstitial.class, FanInterstitial.getInstance(), "interstitialAd");
        IInAppBillingService.Stub.held.clear();
    }

    private static void clear(Class<?> owner, Object instance, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(instance, null);
    }
}
