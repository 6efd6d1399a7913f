/*
 * Logs a throwable's full stack trace at error level through Logger.
 */
package jp.weltedex.sapp.common;

import android.util.Log;

/**
 * クラッシュレポート<br />
 * 解析SDKがないため、例外をスタックトレースごとログに出力する
 */
public class GoogleAnalyticsManager {

	public static void sendCrashReport(Throwable e) {
		Logger.e(Log.getStackTraceString(e));
	}
}
