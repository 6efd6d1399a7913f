/*
 * Thin wrappers over android.util.Log that put every message under the single tag "sapp", which
 * the tests filter on.
 */
package jp.weltedex.sapp.common;

import android.util.Log;

/**
 * ログ出力クラス
 */
public class Logger {
	public static final String TAG = "sapp";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
