/*
 * Holds the application context in a static field from onCreate onward, so classes without a
 * context can reach it; before that, getContext returns null.
 */
package jp.weltedex.sapp;

import android.app.Application;
import android.content.Context;

/**
 * アプリケーションクラス<br />
 * コンテキストを持たないPreferences・Utilにアプリケーションコンテキストを渡す
 */
public class SappApplication extends Application {

	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}
}
