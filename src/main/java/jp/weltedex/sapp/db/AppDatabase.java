/*
 * Opens the app's SQLite file once and keeps a writable handle for generic query and update calls.
 * The schema holds a notification table seeded with one row.
 */
package jp.weltedex.sapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリのSQLiteデータベース<br />
 * notification: 次に表示するお知らせのバージョン（1行）
 */
public class AppDatabase {

	public final static String DATABASE_NAME = "app.db";
	public final static int DATABASE_VERSION = 1;

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public AppDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// getWritableDatabase creates the file and runs onCreate on first use, so constructing
		// this class can do disk I/O.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY, version INTEGER)");
			// 新規インストールではまだお知らせを表示していない
			ContentValues values = new ContentValues();
			values.put("version", 0);
			// Inserted inside onCreate, so a new install starts with exactly one row, version 0.
			// As the first row of an INTEGER PRIMARY KEY table it gets _id 1, which update can
			// target with "1".
			db.insert("notification", null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public Cursor queryAll(String table, String[] columns) {
		return mDb.query(table, columns, null, null, null, null, null);
	}

	public int update(String table, ContentValues values, String id) {
		// The _id is bound as a string argument. Returns the number of rows changed, which is 0
		// when no row has that id.
		return mDb.update(table, values, "_id = ?", new String[]{id});
	}
}
