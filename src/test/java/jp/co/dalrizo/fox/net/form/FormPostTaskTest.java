/*
 * Runs FormPostTask against AppRunner's local server and checks the file that FormBackup writes.
 * An OK answer should remove the file, while each failed post should append the form as one
 * URL-encoded line.
 */
package jp.co.dalrizo.fox.net.form;

import android.app.Application;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import jp.weltedex.sapp.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FormPostTaskTest extends AppRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<NameValuePair> form = Collections.<NameValuePair>singletonList(new BasicNameValuePair("name", "値"));
    /**
     * Built like FormBackup.file(), so the test reads the same file the app writes.
     */
    private final File backup = new File(app.getFilesDir(), FormBackup.FILE_NAME);

    private void post(String url) throws Exception {
        // get() waits for the background work, then idle() runs the main-looper callbacks, so the
        // outcome is settled before the asserts.
        new FormPostTask(form, form).execute(new String[]{url}).get();
        idle();
    }

    @Test
    public void postAnsweredOkClearsTheBackup() throws Exception {
        FormBackup.addRecord(form);
        answer("/form", 200, "");
        post(server.url("/form").toString());
        assertEquals("name=%E5%80%A4", requestsTo("/form").get(0).getBody().readUtf8());
        assertFalse(backup.exists());
    }

    @Test
    public void failedPostAddsABackupRecord() throws Exception {
        answer("/form", 500, "");
        post(server.url("/form").toString());
        // With the server stopped the second post cannot connect. The two lines therefore come
        // from a 500 answer and a connection failure.
        server.shutdown();
        post(server.url("/form").toString());
        assertEquals(2, Files.readAllLines(backup.toPath()).size());
        assertEquals("name=%E5%80%A4", Files.readAllLines(backup.toPath()).get(0));
    }
}
