/*
 * A singleton over one private SharedPreferences file, using each Key's enum name as the stored
 * key. The file is looked up through SappApplication's context on every call.
 */
package jp.weltedex.sapp.common;

import android.content.Context;
import android.content.SharedPreferences;

import jp.weltedex.sapp.SappApplication;

/**
 * アプリのSharedPreferencesに値を保持する
 */
public class Preferences {

	public enum Key {
		/** ユーザーID */
		UID_NAME,
		/** 流入元広告 */
		REFERRER_NAME
	}

	private static final String PREFS_NAME = "sapp";

	private static final Preferences sInstance = new Preferences();

	public static Preferences getInstance() {
		return sInstance;
	}

	private SharedPreferences prefs() {
		return SappApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(Key key, String defValue) {
		return prefs().getString(key.name(), defValue);
	}

	public void putString(Key key, String value) {
		// commit writes synchronously and blocks until the value is stored.
		prefs().edit().putString(key.name(), value).commit();
	}
}
