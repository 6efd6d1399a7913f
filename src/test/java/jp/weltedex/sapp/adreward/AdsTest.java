/*
 * Tests the ad, reward and push paths reached from MainActivity's page bridge: banners and
 * interstitials for several SDKs, the reward flow that posts a finish URL to the local answering
 * server, AdRewardHelper's pending-reward store and push registration. Ad parameters are Base64
 * JSON built by param. Results are read from views, logs, alert messages, recorded requests and
 * stored reward data. A reward waits in a pending record with a status. A good server answer moves
 * it to completed, while other answers keep or change that status, so a later launch or retry can
 * post it again.
 */
package jp.weltedex.sapp.adreward;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.weltedex.sapp.AppRunner;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.nativesdk.NativeSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppRunner {
    private static final String FINISH = "/reward/finish";

    private static String param(String prefix, String id) {
        // The JSON carries a service prefix, a fixed service name and the issued ID; NO_WRAP keeps
        // the encoded value on one line with no trailing newline.
        String json = "{\"sdk_service_prefix\":\"" + prefix + "\",\"sdk_service\":\"s\",\"sdk_issued_id\":\"" + id + "\"}";
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    private static String density(MainActivity main) {
        // Quoted so that it matches the argument as written in the javascript: call, for example
        // '1.0' at density 1.
        return "'" + main.getResources().getDisplayMetrics().density + "'";
    }

    @Test
    public void loadAdMobShowsHidesAndShowsAgainABanner() throws Exception {
        MainActivity main = launch();
        js(main, "loadAdMob", "ca-app-pub-1", "large_banner");
        idle();
        View banner = main.findViewById(R.id.admobView);
        // The banner is added to the WebView's own parent.
        assertSame(main.mWebView.getParent(), banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The page learns the banner height, 100 for large_banner, and the screen density.
        assertEquals("javascript:adjustAdMobHeightBottom(100, " + density(main) + ");", lastUrl(main));

        // An empty unit ID hides the banner, and a real one shows it again.
        js(main, "loadAdMob", "", "large_banner");
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        js(main, "loadAdMob", "ca-app-pub-1", "large_banner");
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void showAdInterstitialReachesTheNamedSdk() throws Exception {
        MainActivity main = launch();
        js(main, "showAdInterstitial", param("adfurikun", "a1"));
        js(main, "showAdInterstitial", param("facebookan", "f1"));
        // The last two calls fail parsing: one is text that parseParam rejects, the other is
        // Base64 of a JSON array, not an object. Each logs the json message once, so the count is
        // 2.
        js(main, "showAdInterstitial", "%%%");
        js(main, "showAdInterstitial", Base64.encodeToString("[1]".getBytes(), Base64.NO_WRAP));
        idle();
        assertEquals(1, logs("onAdfurikunIntersAdClose 0").size());
        assertEquals(1, logs("FanInterstitial: onInterstitialDisplayed").size());
        assertEquals(2, logs("NativeSdk:showAdInterstitial:json").size());
    }

    @Test
    public void showAdBannerShowsAndHidesAFacebookBanner() throws Exception {
        MainActivity main = launch();
        js(main, "showAdBanner", param("facebookan", "f1"));
        idle();
        View banner = main.findViewById(R.id.fanbannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The facebookan banner reports a height of 50.
        assertEquals("javascript:adjustBannerHeightBottom(50, " + density(main) + ");", lastUrl(main));
        // An empty issued ID hides the banner.
        js(main, "showAdBanner", param("facebookan", ""));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void facebookAdsShowAgainUnderANewActivity() throws Exception {
        ActivityController<MainActivity> first = launchController();
        js(first.get(), "showAdBanner", param("facebookan", "f1"));
        js(first.get(), "showAdInterstitial", param("facebookan", "f1"));
        // The first activity is destroyed before a second one shows the same ads.
        first.pause().stop().destroy();
        MainActivity main = launch();
        js(main, "showAdBanner", param("facebookan", "f1"));
        js(main, "showAdInterstitial", param("facebookan", "f1"));
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fanbannerView).getVisibility());
        // One interstitial per activity gives two displayed logs.
        assertEquals(2, logs("FanInterstitial: onInterstitialDisplayed").size());
    }

    @Test
    public void adRewardResultGetsTheRewardItFinished() throws Exception {
        answer(FINISH, 200, "{\"status\":1,\"message\":\"ok\"}");
        launch();
        SparseArray<String> params = new SparseArray<>();
        // Indices 0 to 3 hold the reward type, ad ID, token and finish URL.
        String[] values = {"adfurikun_movie", "ad1", "tok6", FINISH};
        for (int i = 0; i < values.length; i++) {
            params.put(i, values[i]);
        }
        List<String> got = new ArrayList<>();
        AdReward.getInstance().start(params, (status, message, type, adId, token, finishUrl) ->
                got.addAll(Arrays.asList("" + status, type, adId, token, finishUrl)));
        waitFor(() -> !got.isEmpty());
        // The listener gets status 2001 with the four start values handed back.
        assertEquals(Arrays.asList("2001", "adfurikun_movie", "ad1", "tok6", FINISH), got);
    }

    @Test
    public void adRewardPlaysThenPostsTheFinishUrl() throws Exception {
        answer(FINISH, 200, "{\"status\":1,\"message\":\"獲得しました\"}");
        MainActivity main = launch();
        js(main, "adReward", "adfurikun_movie", "ad1", "tok1", FINISH + "?token=tok1");
        waitFor(() -> "獲得しました".equals(message()));
        // The token rides in the finish URL's query and reaches the server unchanged.
        assertEquals("token=tok1", requestsTo(FINISH).get(0).getRequestUrl().query());
        // After a status 1 answer, the reward is in the completed store and no longer pending.
        assertNotNull(AdRewardHelper.udCompleted("tok1"));
        assertNull(AdRewardHelper.udNotFinished("tok1"));
    }

    @Test
    public void pendingRewardIsPostedAgainAtStart() throws Exception {
        answer(FINISH, 200, "{\"status\":1,\"message\":\"ok\"}");
        AdRewardHelper.initialize(RuntimeEnvironment.getApplication());
        // tok2 has already reached the finish-URL request stage, while tok3 has only started.
        AdRewardHelper.setUdNotFinished("tok2", "adfurikun_movie", "ad1", FINISH + "?token=tok2", AdReward.kAdRewardStatusRequestedFinishUrl);
        AdRewardHelper.setUdNotFinished("tok3", "adfurikun_movie", "ad1", FINISH + "?token=tok3", AdReward.kAdRewardStatusStarted);
        launch();
        waitFor(() -> AdRewardHelper.udCompleted("tok2") != null);
        // Only tok2 is posted at launch; tok3 stays pending.
        assertEquals(1, requestsTo(FINISH).size());
        assertNotNull(AdRewardHelper.udNotFinished("tok3"));
    }

    @Test
    public void pushRegistersOnceAndKeepsTheId() throws Exception {
        answer("api/register_device_token.php", 200, "{\"status\":1}");
        MainActivity main = launch();
        drainTasks();
        SharedPreferences gcm = main.getSharedPreferences("MainActivity", 0);
        String id = gcm.getString("registration_id", "");
        assertTrue(id.startsWith("YOUR_GCM_SENDER_ID:"));
        String body = requestsTo("api/register_device_token.php").get(0).getBody().readUtf8();
        assertTrue(body, body.startsWith("uid=" + main.getUUID() + "&app_version=1.0&"));
        // The token is form-encoded, so its colon shows as %3A.
        assertTrue(body, body.contains("&device_token=YOUR_GCM_SENDER_ID%3A"));

        int sent = requests.size();
        launch();
        drainTasks();
        // A second launch, with the ID already stored, sends no request.
        assertEquals(sent, requests.size());
    }

    @Test
    public void adRewardAnswersByHttpStatus() throws Exception {
        MainActivity main = launch();
        js(main, "adReward", "other_movie", "ad1", "tok0", FINISH);
        // An unknown reward type is refused at once with code -103, with no server answer set up.
        assertEquals(main.getString(R.string.msgs_try_later) + "[-103]", message());

        answer(FINISH, 400, "{\"status\":7}");
        js(main, "adReward", "adfurikun_movie", "ad1", "tok4", FINISH);
        waitFor(() -> message().endsWith("[-109]"));
        // A 400 answer gives code -109 and sets the pending status, at index 4, to "0".
        assertEquals("0", AdRewardHelper.udNotFinished("tok4").get(4));

        answer(FINISH, 503, "");
        js(main, "adReward", "adfurikun_movie", "ad1", "tok5", FINISH);
        waitFor(() -> message().equals(main.getString(R.string.msgs_unexpected_err) + "[0]"));
        // A 503 with an empty body leaves the record at the finish-URL stage.
        assertEquals(AdReward.kAdRewardStatusRequestedFinishUrl, AdRewardHelper.udNotFinished("tok5").get(4));

        answer(FINISH, 200, "{\"status\":1,\"message\":\"再送OK\"}");
        // The error alert's positive button sends the finish request again, which now gets a 200
        // answer and completes tok5.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "再送OK".equals(message()));
        assertNotNull(AdRewardHelper.udCompleted("tok5"));
    }

    @Test
    public void pendingDataKeepsItsFieldsWhenTheStatusChanges() {
        AdRewardHelper.initialize(RuntimeEnvironment.getApplication());
        AdRewardHelper.setUdNotFinished("t", "adfurikun_movie", "", "/f?a=1", "1");
        // The two-argument form changes only the status, and for a token with no record it adds
        // nothing, so one record remains.
        AdRewardHelper.setUdNotFinished("t", "2");
        AdRewardHelper.setUdNotFinished("unknown", "2");
        assertEquals("[adfurikun_movie, , /f?a=1, 2]", fields(AdRewardHelper.udNotFinished("t")));
        assertEquals(1, AdRewardHelper.udNotFinished().size());
        AdRewardHelper.deleteUdNotFinished("t");
        assertNull(AdRewardHelper.udNotFinished("t"));
    }

    private static String fields(SparseArray<String> data) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Position 3 is left out, so the comparison covers only type, ad ID, finish URL and
            // status.
            if (i != 3) {
                list.add(data.valueAt(i));
            }
        }
        return list.toString();
    }

    @Test
    public void nativeSdkParsesOnlyBase64Json() {
        assertEquals("adfurikun", NativeSdk.parseParam(param("adfurikun", "a1")).optString("sdk_service_prefix"));
        // Input that is not Base64 of a JSON object gives null.
        assertNull(NativeSdk.parseParam("%%%"));
        assertNull(NativeSdk.parseParam(Base64.encodeToString("not json".getBytes(), Base64.NO_WRAP)));
    }
}
