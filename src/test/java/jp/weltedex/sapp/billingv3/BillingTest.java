/*
 * Tests in-app billing from the page's purchase calls down to IabHelper, BillingDatabase and
 * BillingTask, against the test's IInAppBillingService stub and the local answering server.
 * Purchases the store should report are queued in the stub's held list. BillingDatabase rows carry
 * a billing state that BillingTask moves forward when the server grants a purchase, and a history
 * table records the steps the app took. The helpers read that history back, insert a BILLING_OK
 * row and read one row's state by its primary key.
 */
package jp.weltedex.sapp.billingv3;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import jp.weltedex.sapp.AppRunner;
import jp.weltedex.sapp.R;
import jp.weltedex.sapp.activity.MainActivity;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppRunner {
    /**
     * One purchase as the store returns it; tests swap its product ID or order ID with replace.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"jp.weltedex.sapp\","
            + "\"productId\":\"platinum_100\",\"purchaseTime\":1500000000000,\"purchaseState\":0,"
            + "\"developerPayload\":\"p\",\"purchaseToken\":\"tok1\"}";
    private static final String FINISH_URL = "http://web.service.example/rewrite/index.php";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each history row as state/message/response/order id. */
    private List<String> history() {
        BillingDatabase db = new BillingDatabase(app);
        Cursor c = db.queryAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex("billing_state")) + "/" + c.getString(c.getColumnIndex("billing_message"))
                    + "/" + c.getString(c.getColumnIndex("iab_result_response")) + "/" + c.getString(c.getColumnIndex("order_id")));
        }
        c.close();
        db.close();
        return rows;
    }

    private long insertOk(BillingDatabase db, String itemType, String productId) throws Exception {
        Purchase p = new Purchase(itemType, PURCHASE.replace("platinum_100", productId), "sig");
        // The row belongs to uid1 and starts in BILLING_OK, the state that BillingTask posts to
        // the server.
        return db.insert("uid1", p, new IabResult(0, "ok"), BillingDatabase.BILLING_STATE_BILLING_OK, "test");
    }

    private int state(BillingDatabase db, long id) {
        Cursor c = db.queryByPK(BillingDatabase.BILLING_TABLE_NAME, id);
        c.moveToFirst();
        int state = c.getInt(c.getColumnIndex("billing_state"));
        c.close();
        return state;
    }

    @Test
    public void startSetsUpAndQueriesInventoryWithoutComplaint() throws Exception {
        launch();
        // Launch sets up billing and queries the inventory exactly once, with no alert shown.
        assertEquals(1, logs("Query inventory was successful.").size());
        assertNull(message());
    }

    /** The page's purchase call: a start row, the store's "cancelled", a failure row and its alert. */
    private void assertCancelledByTheStore(String bridgeMethod) throws Exception {
        MainActivity main = launch();
        js(main, bridgeMethod, "platinum_100");
        idle();
        assertEquals(main.getString(R.string.iab_msgs_1), message());
        assertEquals("0/execBilling/null/null", history().get(0));
        assertEquals("-1/onIabPurchaseFinished/1/null", history().get(1));
    }

    @Test
    public void billingEndsCancelledByTheStore() throws Exception {
        assertCancelledByTheStore("billing");
    }

    @Test
    public void billingSubsEndsCancelledByTheStore() throws Exception {
        assertCancelledByTheStore("billingSubs");
    }

    @Test
    public void inventoryRefusesAHeldPurchaseWithoutTheAppsKey() throws Exception {
        MainActivity main = launch();
        // This purchase's signature does not verify against the key the app was built with.
        IInAppBillingService.Stub.held.add(new String[]{"inapp", PURCHASE, "c2ln"});
        js(main, "inventory");
        // Waits until the helper's asynchronous inventory query has finished.
        waitIdle(main.mHelper);
        assertEquals(main.getString(R.string.iabhelper_msgs_minus_1003), message());
        // The query is logged with the order ID taken from the purchase JSON.
        assertEquals("0/IabHelper.queryPurchases/null/GPA.1", history().get(0));
    }

    @Test
    public void retryPostsBillingOkRowsAndTellsThePage() throws Exception {
        answer("api/purchase_platinum_android.php", 200, "1");
        MainActivity main = launch();
        long id = insertOk(main.mBillingDatabase, "inapp", "platinum_100");

        js(main, "retry");
        // A "1" answer moves the row from BILLING_OK to PLATINUM_OK, and then the page is told to
        // refresh the platinum for this device's uid.
        waitFor(() -> state(main.mBillingDatabase, id) == BillingDatabase.BILLING_STATE_PLATINUM_OK);
        waitFor(() -> ("javascript:userCurrentPlatinum('" + main.getUUID() + "');").equals(lastUrl(main)));
        String body = requestsTo("api/purchase_platinum_android.php").get(0).getBody().readUtf8();
        // The post carries the row's own uid, uid1, not the device uid.
        assertTrue(body, body.contains("product_id=platinum_100") && body.contains("uuid=uid1"));
    }

    @Test
    public void reportUploadsTheBillingDatabase() throws Exception {
        answer("api/purchase_report_android.php", 200, "1");
        MainActivity main = launch();
        js(main, "report");
        waitFor(() -> !requestsTo("api/purchase_report_android.php").isEmpty());
        String body = requestsTo("api/purchase_report_android.php").get(0).getBody().readUtf8();
        // The uid part is 32 bytes long, the length of the 32-character hex uid.
        assertTrue(body.contains("name=\"uid\"\r\nContent-Length: 32\r\n\r\n" + main.getUUID()));
        assertTrue(body.contains("name=\"app_version\""));
        assertTrue(body.contains("filename=\"billing.db\""));
    }

    @Test
    public void iabHelperChecksSignaturesWithTheGivenKey() throws Exception {
        // A fresh RSA key pair: the private half signs the purchase JSON with SHA1withRSA, and the
        // Base64 public half goes to IabHelper.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), new BillingDatabase(app));
        final IabResult[] result = new IabResult[1];
        final Inventory[] inventory = new Inventory[1];
        helper.startSetup(r -> result[0] = r);
        idle();
        assertTrue(result[0].isSuccess());

        IInAppBillingService.Stub.held.add(new String[]{"inapp", PURCHASE, signature});
        helper.queryInventoryAsync((r, inv) -> { result[0] = r; inventory[0] = inv; });
        waitIdle(helper);
        assertTrue(result[0].isSuccess());
        assertEquals("platinum_100", inventory[0].getAllPurchases().get(0).getSku());

        // Same signature over JSON with a different order ID, so this purchase fails verification.
        IInAppBillingService.Stub.held.add(new String[]{"inapp", PURCHASE.replace("GPA.1", "GPA.2"), signature});
        helper.queryInventoryAsync((r, inv) -> { result[0] = r; inventory[0] = inv; });
        waitIdle(helper);
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
        // The failed query still returns an inventory with one purchase in it.
        assertEquals(1, inventory[0].getAllPurchases().size());
    }

    @Test
    public void iabHelperConsumeResultCodes() throws Exception {
        IabHelper helper = new IabHelper(app, null, new BillingDatabase(app));
        final IabResult[] result = new IabResult[1];
        helper.startSetup(r -> { });
        idle();
        IInAppBillingService.Stub.held.add(new String[]{"inapp", PURCHASE, "sig"});
        // Each case gives the purchase kind and the expected response: 0 is inapp with the full
        // JSON, 1 is a subscription and 2 is inapp JSON with no token; the second case repeats the
        // first after it has been consumed.
        int[][] cases = {
                {0, IabHelper.BILLING_RESPONSE_RESULT_OK},
                {0, 8},
                {1, IabHelper.IABHELPER_INVALID_CONSUMPTION},
                {2, IabHelper.IABHELPER_MISSING_TOKEN}};
        for (int[] c : cases) {
            Purchase p = c[0] == 1 ? new Purchase("subs", PURCHASE, "sig")
                    : new Purchase("inapp", c[0] == 2 ? "{}" : PURCHASE, "sig");
            helper.consumeAsync(p, (purchase, r) -> result[0] = r);
            waitIdle(helper);
            assertEquals(c[1], result[0].getResponse());
        }
        // Consuming has taken the held purchase out of the stub's list.
        assertTrue(IInAppBillingService.Stub.held.isEmpty());
        assertEquals(false, helper.handleActivityResult(1, 0, null));
    }

    @Test
    public void billingTaskMarksOlderSubscriptionsOfTheNewestProduct() throws Exception {
        BillingDatabase db = new BillingDatabase(app);
        long a1 = insertOk(db, "subs", "subs_a");
        long a2 = insertOk(db, "subs", "subs_a");
        long a3 = insertOk(db, "subs", "subs_a");
        // Three BILLING_OK rows of one subscription product: the task marks the two older ones
        // OLD_PURCHASE_TOKEN and leaves the newest as it is.
        new BillingTask(app, FINISH_URL).execute().get();
        assertEquals(BillingDatabase.BILLING_STATE_OLD_PURCHASE_TOKEN, state(db, a1));
        assertEquals(BillingDatabase.BILLING_STATE_OLD_PURCHASE_TOKEN, state(db, a2));
        assertEquals(BillingDatabase.BILLING_STATE_BILLING_OK, state(db, a3));

        long b = insertOk(db, "subs", "subs_b");
        new BillingTask(app, FINISH_URL).execute().get();
        // With subs_b now newest, the remaining subs_a row is not marked old.
        assertEquals(BillingDatabase.BILLING_STATE_BILLING_OK, state(db, a3));
        assertEquals(BillingDatabase.BILLING_STATE_BILLING_OK, state(db, b));
        RecordedRequest sent = requestsTo("api/purchase_platinum_subs_android.php").get(0);
        // The first subscription post went out for the newest subs_a row.
        assertTrue(sent.getBody().readUtf8().startsWith("_id=" + a3 + "&"));
    }

    @Test
    public void billingTaskGrantsOnlyOnTheAnswerOne() throws Exception {
        BillingDatabase db = new BillingDatabase(app);
        long id = insertOk(db, "inapp", "platinum_100");
        // "1 " with a trailing space is not a grant, nor is "1" with status 500; only status 200
        // with exactly "1" gives PLATINUM_OK.
        answer("api/purchase_platinum_android.php", 200, "1 ");
        new BillingTask(app, FINISH_URL).execute().get();
        assertEquals(BillingDatabase.BILLING_STATE_BILLING_OK, state(db, id));
        answer("api/purchase_platinum_android.php", 500, "1");
        new BillingTask(app, FINISH_URL).execute().get();
        assertEquals(BillingDatabase.BILLING_STATE_BILLING_OK, state(db, id));
        answer("api/purchase_platinum_android.php", 200, "1");
        new BillingTask(app, FINISH_URL).execute().get();
        assertEquals(BillingDatabase.BILLING_STATE_PLATINUM_OK, state(db, id));
    }

    @Test
    public void billingDatabaseUpgradesFromVersionOne() throws Exception {
        // Version 1 tables use the same columns without autorenewing, and only _id gets a type.
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
        for (String column : BillingDatabase.BILLING_COLUMNS) {
            if (!column.equals("_id") && !column.equals("autorenewing")) {
                columns.append(", ").append(column);
            }
        }
        // openOrCreateDatabase with a file path needs the databases directory to exist.
        app.getDatabasePath("billing.db").getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("billing.db"), null);
        v1.execSQL("CREATE TABLE purchased (" + columns + ")");
        v1.execSQL("CREATE TABLE purchasedHistory (" + columns + ")");
        // Marked as version 1, so opening BillingDatabase runs its upgrade.
        v1.setVersion(1);
        v1.close();

        BillingDatabase db = new BillingDatabase(app);
        long id = insertOk(db, "inapp", "platinum_100");
        Cursor c = db.queryByPK(BillingDatabase.BILLING_TABLE_NAME, id);
        c.moveToFirst();
        // After the upgrade the table has autorenewing, and this inserted inapp row holds 0 in it.
        assertEquals(0, c.getInt(c.getColumnIndex("autorenewing")));
        c.close();
    }
}
