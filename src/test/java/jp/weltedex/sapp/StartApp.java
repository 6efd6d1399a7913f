package jp.weltedex.sapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the launcher's part under Robolectric. TopActivity, its TopTask, the
 * MainActivity that it starts, then the URL that MainActivity's WebView loaded. With
 * -Dreferrer=... the Play Store's install broadcast comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        }
        System.out.println("MainActivity loaded: " + AppRunner.lastUrl(AppRunner.launch()));
    }
}
