/*
 * Stores purchase records in a local SQLite file with two tables of identical columns. purchased
 * holds the current row of each recorded purchase, and purchasedHistory gets a row for each insert
 * and each state change made here. The constructor opens the writable database at once, creating
 * or upgrading it through the inner helper, and every method then works on that one connection
 * until close is called. insert writes a new record into both tables, updateBillingState rewrites
 * a purchased row's state and appends the new state to history, and insertHistory logs to history
 * alone. The query methods return open cursors that the caller must close.
 */
package jp.weltedex.sapp.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;

import jp.weltedex.sapp.common.Logger;

public class BillingDatabase {

    public final static String TAG = "BillingDatabase";

    /**
     * Raising DATABASE_VERSION makes onUpgrade run on existing files, so a schema change must bump
     * it and add a matching step there.
     */
    public final static String DATABASE_NAME = "billing.db";
    public final static int DATABASE_VERSION = 2;

    public static final String BILLING_TABLE_NAME = "purchased";
    public static final String BILLING_HISTORY_TABLE_NAME = "purchasedHistory";
    public static final String BILLING_ID_COL = "_id";
    public static final String BILLING_UUID_COL = "uuid";
    public static final String BILLING_ITEM_TYPE_COL = "item_type";
    public static final String BILLING_ORDER_ID_COL = "order_id";
    public static final String BILLING_PACKAGE_NAME_COL = "package_name";
    public static final String BILLING_PRODUCT_ID_COL = "product_id";
    public static final String BILLING_PURCHASE_TIME_COL = "purchase_time";
    public static final String BILLING_PURCHASE_STATE_COL = "purchase_state";
    public static final String BILLING_DEVELOPER_PAYLOAD_COL = "developer_payload";
    public static final String BILLING_PURCHASE_TOKEN_COL = "purchase_token";
    public static final String BILLING_ORIGINAL_JSON_COL = "original_json";
    public static final String BILLING_SIGNATURE_COL = "signature";
    public static final String BILLING_IAB_RESULT_RESPONSE_COL = "iab_result_response";
    public static final String BILLING_BILLING_STATE_COL = "billing_state";
    public static final String BILLING_IAB_RESULT_MESSAGE_COL = "iab_result_message";
    public static final String BILLING_BILLING_MESSAGE_COL = "billing_message";
    public static final String BILLING_BILLING_VERSION_COL = "billing_version";
    public static final String BILLING_CREATED_COL = "created";
    public static final String BILLING_UPDATED_COL = "updated";
    public static final String BILLING_AUTORENEWING_COL = "autorenewing";
    /**
     * Projection used by queryByPK, queryAll and queryByBillingState; its order fixes cursor
     * column indexes, so index 0 is _id, which BillingTask reads with getLong(0).
     */
    public final static String[] BILLING_COLUMNS = {
            BILLING_ID_COL,
            BILLING_UUID_COL,
            BILLING_ITEM_TYPE_COL,
            BILLING_ORDER_ID_COL,
            BILLING_PACKAGE_NAME_COL,
            BILLING_PRODUCT_ID_COL,
            BILLING_PURCHASE_TIME_COL,
            BILLING_PURCHASE_STATE_COL,
            BILLING_DEVELOPER_PAYLOAD_COL,
            BILLING_PURCHASE_TOKEN_COL,
            BILLING_ORIGINAL_JSON_COL,
            BILLING_SIGNATURE_COL,
            BILLING_IAB_RESULT_RESPONSE_COL,
            BILLING_BILLING_STATE_COL,
            BILLING_IAB_RESULT_MESSAGE_COL,
            BILLING_BILLING_MESSAGE_COL,
            BILLING_BILLING_VERSION_COL,
            BILLING_CREATED_COL,
            BILLING_UPDATED_COL,
            BILLING_AUTORENEWING_COL
    };

    /**
     * Values stored in billing_state. In the shown code a row moves from BILLING_OK (10) to
     * PLATINUM_OK (20) when the server accepts it, or to OLD_PURCHASE_TOKEN (30) when a newer
     * subscription row with the same product_id exists.
     */
    public static final int BILLING_STATE_BILLING_NG = -1;
    public static final int BILLING_STATE_BILLING_START = 0;
    public static final int BILLING_STATE_BILLING_OK = 10;
    public static final int BILLING_STATE_PLATINUM_OK = 20;
    public static final int BILLING_STATE_OLD_PURCHASE_TOKEN = 30;


    /**
     * mDb is the one connection opened in the constructor; closing mDatabaseHelper closes it as
     * well.
     */
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    /**
     * コンストラクタ
     */
    public BillingDatabase(Context context){
        Logger.d("IN, context= " + context);
        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase runs onCreate for a missing file or onUpgrade for an older version
        // before returning, so construction may do schema work.
        mDb = mDatabaseHelper.getWritableDatabase();
        Logger.d("OUT");
    }

    /**
     * After this, mDb is closed and further calls on this instance throw; BillingTask creates a
     * fresh instance for each use instead.
     */
    public void close() {
        Logger.d("IN");
        mDatabaseHelper.close();
        Logger.d("OUT");
    }

    /**
     * SQLite操作クラス
     *
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Fresh installs get both tables with autorenewing already present, so onUpgrade does not
         * run for them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d("IN, db= " + db);
            createTables(db);
            Logger.d("OUT");
        }

        /**
         * Files created at version 1 lack autorenewing, so it is added to both tables and existing
         * rows get NULL there. A later version needs its own oldVersion < N block after this one,
         * so that an old file receives every step in order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("IN, db= " + db + " oldVersion= " + oldVersion + " newVersion= " + newVersion);
            if (oldVersion < 2) {
                Logger.d(" oldVersion < 2 ");
                db.execSQL("ALTER TABLE " + BILLING_TABLE_NAME + " add autorenewing INTEGER;");
                db.execSQL("ALTER TABLE " + BILLING_HISTORY_TABLE_NAME + " add autorenewing INTEGER;");
            }
            Logger.d("OUT");
        }

        /**
         * Both tables share one column list, so a ContentValues built for one can go into the
         * other, as insert does. _id is INTEGER PRIMARY KEY, so SQLite assigns it when the values
         * omit it.
         */
        private void createTables(SQLiteDatabase db) {
            Logger.d("IN, db= " + db);
            db.execSQL("CREATE TABLE " + BILLING_TABLE_NAME
                    +"("
                    +BILLING_ID_COL + " INTEGER PRIMARY KEY, "
                    +BILLING_UUID_COL + " TEXT, "
                    +BILLING_ITEM_TYPE_COL + " TEXT, "
                    +BILLING_ORDER_ID_COL + " TEXT, "
                    +BILLING_PACKAGE_NAME_COL + " TEXT, "
                    +BILLING_PRODUCT_ID_COL + " TEXT, "
                    +BILLING_PURCHASE_TIME_COL + " INTEGER, "
                    +BILLING_PURCHASE_STATE_COL + " INTEGER, "
                    +BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    +BILLING_PURCHASE_TOKEN_COL + " TEXT, "
                    +BILLING_ORIGINAL_JSON_COL + " TEXT, "
                    +BILLING_SIGNATURE_COL + " TEXT, "
                    +BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
                    +BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
                    +BILLING_BILLING_STATE_COL + " INTEGER, "
                    +BILLING_BILLING_MESSAGE_COL + " TEXT, "
                    +BILLING_BILLING_VERSION_COL + " INTEGER, "
                    +BILLING_CREATED_COL + " TEXT, "
                    +BILLING_UPDATED_COL + " TEXT, "
                    +BILLING_AUTORENEWING_COL + " INTEGER"
                    + ")");
            db.execSQL("CREATE TABLE " + BILLING_HISTORY_TABLE_NAME
                    +"("
                    +BILLING_ID_COL + " INTEGER PRIMARY KEY, "
                    +BILLING_UUID_COL + " TEXT, "
                    +BILLING_ITEM_TYPE_COL + " TEXT, "
                    +BILLING_ORDER_ID_COL + " TEXT, "
                    +BILLING_PACKAGE_NAME_COL + " TEXT, "
                    +BILLING_PRODUCT_ID_COL + " TEXT, "
                    +BILLING_PURCHASE_TIME_COL + " INTEGER, "
                    +BILLING_PURCHASE_STATE_COL + " INTEGER, "
                    +BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    +BILLING_PURCHASE_TOKEN_COL + " TEXT, "
                    +BILLING_ORIGINAL_JSON_COL + " TEXT, "
                    +BILLING_SIGNATURE_COL + " TEXT, "
                    +BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
                    +BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
                    +BILLING_BILLING_STATE_COL + " INTEGER, "
                    +BILLING_BILLING_MESSAGE_COL + " TEXT, "
                    +BILLING_BILLING_VERSION_COL + " INTEGER, "
                    +BILLING_CREATED_COL + " TEXT, "
                    +BILLING_UPDATED_COL + " TEXT, "
                    +BILLING_AUTORENEWING_COL + " INTEGER"
                    + ")");
            Logger.d("OUT");
        }
    }

    /**
     * Builds one set of values and inserts it into purchased and purchasedHistory in a single
     * transaction, returning the purchased row id. purchase and result must be non-null, since
     * every field is read from them.
     */
    public long insert(String uuid, Purchase purchase, IabResult result, int billingState, String billingMessage) {

        Logger.d("IN, uuid= " + uuid + " purchase= " + purchase + " iabResult= " + result + " billingState= " + billingState + " billingMessage= " + billingMessage);

        Date date = new Date();
        // getDateTimeInstance formats in the device's default locale, so created and updated are
        // display text that does not sort by time; ordering in this class uses _id instead.
        DateFormat format = DateFormat.getDateTimeInstance();
        String formatedDate = format.format(date);

        ContentValues values = new ContentValues();
        values.put(BILLING_UUID_COL, uuid);
        values.put(BILLING_ITEM_TYPE_COL, purchase.getItemType());
        values.put(BILLING_ORDER_ID_COL, purchase.getOrderId());
        values.put(BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
        values.put(BILLING_PRODUCT_ID_COL, purchase.getSku());
        values.put(BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
        values.put(BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
        values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
        values.put(BILLING_PURCHASE_TOKEN_COL, purchase.getToken());
        values.put(BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
        values.put(BILLING_SIGNATURE_COL, purchase.getSignature());
        values.put(BILLING_IAB_RESULT_RESPONSE_COL, result.getResponse());
        values.put(BILLING_IAB_RESULT_MESSAGE_COL, result.getMessage());
        values.put(BILLING_BILLING_STATE_COL, billingState);
        values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
        values.put(BILLING_BILLING_VERSION_COL, 3);
        values.put(BILLING_CREATED_COL, formatedDate);
        values.put(BILLING_UPDATED_COL, formatedDate);
        values.put(BILLING_AUTORENEWING_COL, purchase.isAutoRenewing());

        // If either insertOrThrow throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back both rows, so the tables never get only one of them; the exception then
        // reaches the caller.
        mDb.beginTransaction();
        long id = -1;
        try {
            id = mDb.insertOrThrow(BILLING_TABLE_NAME, null, values);
            // The history row's id is dropped; callers get only the purchased id, which is the
            // kind updateBillingState takes.
            mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
            mDb.setTransactionSuccessful();
            Logger.d("OUT, id= " + id);
        } finally {
            if(mDb.inTransaction()){
                mDb.endTransaction();
            }
        }
        return id;
    }

    /**
     * Appends one row to purchasedHistory only and returns its id. Unlike insert, purchase and
     * result may be null, and their columns are then left NULL. Without a purchase, a non-empty
     * developerPayload argument is stored instead; with one, the argument is ignored in favour of
     * purchase.getDeveloperPayload().
     */
    public long insertHistory(String uuid
            , Purchase purchase
            , IabResult result
            , int billingState
            , String billingMessage
            , String developerPayload) {

        Logger.d("IN, uuid= " + uuid + " purchase= " + purchase + " iabResult= " + result + " billingState= " + billingState + " billingMessage= " + billingMessage + " developerPayload=" + developerPayload);

        Date date = new Date();
        DateFormat format = DateFormat.getDateTimeInstance();
        String formatedDate = format.format(date);

        ContentValues values = new ContentValues();
        values.put(BILLING_UUID_COL, uuid);
        if (purchase != null) {
            values.put(BILLING_ITEM_TYPE_COL, purchase.getItemType());
            values.put(BILLING_ORDER_ID_COL, purchase.getOrderId());
            values.put(BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
            values.put(BILLING_PRODUCT_ID_COL, purchase.getSku());
            values.put(BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
            values.put(BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
            values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
            values.put(BILLING_PURCHASE_TOKEN_COL, purchase.getToken());
            values.put(BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
            values.put(BILLING_SIGNATURE_COL, purchase.getSignature());
            values.put(BILLING_AUTORENEWING_COL, purchase.isAutoRenewing());
        } else if (!TextUtils.isEmpty(developerPayload)) {
            values.put(BILLING_DEVELOPER_PAYLOAD_COL, developerPayload);
        }
        if (result != null) {
            values.put(BILLING_IAB_RESULT_RESPONSE_COL, result.getResponse());
            values.put(BILLING_IAB_RESULT_MESSAGE_COL, result.getMessage());
        }
        values.put(BILLING_BILLING_STATE_COL, billingState);
        values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
        values.put(BILLING_BILLING_VERSION_COL, 3);
        values.put(BILLING_CREATED_COL, formatedDate);
        values.put(BILLING_UPDATED_COL, formatedDate);

        // A single row needs no transaction; a failed insert throws SQLException to the caller.
        long _id = mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
        Logger.d("OUT, _id= " + _id);
        return _id;
    }
    
    /**
     * Updates a purchased row's state, message and updated time, and appends a history row copied
     * from it with the new state and fresh timestamps, both in one transaction. The row with this
     * _id must exist in purchased, since its columns are read straight from the first cursor row.
     * synchronized only orders calls made through the same instance.
     */
    public synchronized void updateBillingState(long _id, int billingState, String billingMessage) {
        Logger.d("IN, _id= " + _id + " billingState= " + billingState + " billingMessage= " + billingMessage);

        Date date = new Date();
        DateFormat format = DateFormat.getDateTimeInstance();
        String formatedDate = format.format(date);

        Cursor cursor = queryByPK(BILLING_TABLE_NAME, _id);
        cursor.moveToNext();

        ContentValues valuesUpdate = new ContentValues();
        valuesUpdate.put(BillingDatabase.BILLING_BILLING_STATE_COL, billingState);
        valuesUpdate.put(BillingDatabase.BILLING_BILLING_MESSAGE_COL, billingMessage);
        valuesUpdate.put(BillingDatabase.BILLING_UPDATED_COL, formatedDate);

        // The copy takes the identity and purchase columns from the stored row but not
        // iab_result_response or iab_result_message, which stay NULL in the new history row.
        ContentValues valuesInsert = new ContentValues();
        valuesInsert.put(BillingDatabase.BILLING_UUID_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_UUID_COL)));
        valuesInsert.put(BillingDatabase.BILLING_ITEM_TYPE_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ITEM_TYPE_COL)));
        valuesInsert.put(BillingDatabase.BILLING_ORDER_ID_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ORDER_ID_COL)));
        valuesInsert.put(BillingDatabase.BILLING_PACKAGE_NAME_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PACKAGE_NAME_COL)));
        valuesInsert.put(BillingDatabase.BILLING_PRODUCT_ID_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL)));
        // Read as text and put back as a string; the INTEGER affinity of the column turns numeric
        // text back into an integer on insert, as it also does for autorenewing below.
        valuesInsert.put(BillingDatabase.BILLING_PURCHASE_TIME_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PURCHASE_TIME_COL)));
        valuesInsert.put(BillingDatabase.BILLING_PURCHASE_STATE_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PURCHASE_STATE_COL)));
        valuesInsert.put(BillingDatabase.BILLING_DEVELOPER_PAYLOAD_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_DEVELOPER_PAYLOAD_COL)));
        valuesInsert.put(BillingDatabase.BILLING_PURCHASE_TOKEN_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_PURCHASE_TOKEN_COL)));
        valuesInsert.put(BillingDatabase.BILLING_ORIGINAL_JSON_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ORIGINAL_JSON_COL)));
        valuesInsert.put(BillingDatabase.BILLING_SIGNATURE_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_SIGNATURE_COL)));
        valuesInsert.put(BillingDatabase.BILLING_BILLING_STATE_COL, billingState);
        valuesInsert.put(BillingDatabase.BILLING_BILLING_MESSAGE_COL, billingMessage);
        valuesInsert.put(BillingDatabase.BILLING_BILLING_VERSION_COL, 3);
        valuesInsert.put(BillingDatabase.BILLING_CREATED_COL, formatedDate);
        valuesInsert.put(BillingDatabase.BILLING_UPDATED_COL, formatedDate);
        valuesInsert.put(BillingDatabase.BILLING_AUTORENEWING_COL, cursor.getString(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_AUTORENEWING_COL)));

        mDb.beginTransaction();
        try {

            // The update runs before the history insert inside the transaction; if the insert
            // throws, ending without success undoes the update too.
            mDb.update(BILLING_TABLE_NAME, valuesUpdate, BILLING_ID_COL + " = ?", new String[]{String.valueOf(_id)});
            mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, valuesInsert);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        Logger.d("OUT");
    }

    /**
     * Returns the rows of the given table with this item_type and billing_state, highest _id
     * first, so the latest insert comes first; BillingTask relies on this to find the newest
     * subscription. item_type is bound as an argument, while table and billing_state go into the
     * SQL text. SELECT * keeps the table's column order, so _id is at index 0.
     */
    public Cursor getByItemTypeDesc(String table,String item_type, int billing_state) {
        Logger.d("IN item_type= " + item_type);
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + table + " WHERE item_type = ? AND billing_state = " + billing_state + " ORDER BY _id DESC;", new String[]{String.valueOf(item_type)});
        Logger.d("OUT cursor count= " + cursor.getCount());
        return cursor;
    }

    /**
     * Yields at most one row, since _id is the primary key; the cursor starts before that row, so
     * callers must move it before reading.
     */
    public Cursor queryByPK(String table, long id) {
        return mDb.query(table, BILLING_COLUMNS, BILLING_ID_COL + " = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    public Cursor queryAll(String table) {
        return mDb.query(table, BILLING_COLUMNS, null, null, null, null, null);
    }

    /**
     * billingState is bound as text, and SQLite applies the column's numeric affinity when
     * comparing, so "10" matches rows stored as 10.
     */
    public Cursor queryByBillingState(String table,int billingState) {
        return mDb.query(table, BILLING_COLUMNS, BILLING_BILLING_STATE_COL + " = ?", new String[]{String.valueOf(billingState)}, null, null, null);
    }

    /**
     * Removes every row of the named table and leaves the other table untouched.
     */
    public void deleteAll(String table) {
        mDb.delete(table, null, null);
    }

    /**
     * Deletes rows whose item_type is subs from purchased only; their purchasedHistory rows stay.
     */
    public void deletePurchasedSubsBillingData() {
        Logger.d("IN delete " + BILLING_TABLE_NAME);
        mDb.beginTransaction();
        try {
            mDb.delete(BILLING_TABLE_NAME, BILLING_ITEM_TYPE_COL + " = ?", new String[]{"subs"});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        Logger.d("OUT delete " + BILLING_TABLE_NAME);
    }

    /**
     * Rebuilds the file to reclaim space left by deletes; SQLite rejects VACUUM inside a
     * transaction, so call it only while none is open on mDb.
     */
    public void vacuum() {
        mDb.execSQL("vacuum;");
    }

}
