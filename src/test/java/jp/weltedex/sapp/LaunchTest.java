/*
 * Checks under Robolectric that a launched MainActivity loads the start page with a generated uid,
 * the app version, the device model and the install referrer, and that Util.filterDomain points
 * game-server URLs at the local server only while the "sapp.server" property is set.
 */
package jp.weltedex.sapp;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.weltedex.sapp.activity.MainActivity;
import jp.weltedex.sapp.common.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppRunner {

    @Test
    public void launchLoadsThePageWithUidCommonParametersAndReferrer() throws Exception {
        // The referrer broadcast is sent and handled before launch, so the referrer is already
        // known when the first URL is built.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad1");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        idle();

        MainActivity main = launch();

        Uri url = Uri.parse(lastUrl(main));
        assertEquals("127.0.0.1", url.getHost());
        assertEquals("/index.php", url.getPath());
        // A uid is 32 lowercase hex characters.
        assertTrue(url.getQueryParameter("uid").matches("[0-9a-f]{32}"));
        assertEquals("1.0", url.getQueryParameter("app_version"));
        assertEquals(android.os.Build.MODEL, url.getQueryParameter("model"));
        // The referrer string arrives unchanged as the "aid" parameter.
        assertEquals("utm_source=ad1", url.getQueryParameter("aid"));
    }

    @Test
    public void filterDomainPointsGameServersAtTheSetting() {
        assertEquals("http://127.0.0.1:" + server.getPort() + "/rewrite/index.php?rewrite=api%2Fnotification.php",
                Util.filterDomain("https://api.sample-game.example/rewrite/index.php?rewrite=api%2Fnotification.php"));
        // A bare host gets the bare address back, with no scheme or port.
        assertEquals("127.0.0.1", Util.filterDomain("web.service.example"));
        assertEquals("http://other.example.com/x", Util.filterDomain("http://other.example.com/x"));
        // With the property cleared, the same host is left as it was.
        System.clearProperty("sapp.server");
        assertEquals("http://web.service.example/index.php", Util.filterDomain("http://web.service.example/index.php"));
    }
}
