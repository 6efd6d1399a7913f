/*
 * Stores the referrer extra of a received broadcast under REFERRER_NAME in Preferences, logging it
 * first.
 */
package jp.weltedex.sapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;

/**
 * Playストアのインストールリファラ（流入元広告）を保持する
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Logger.d("referrer= " + referrer);
		// Null or empty referrers are skipped, so a stored value is never overwritten with
		// nothing.
		if (!TextUtils.isEmpty(referrer)) {
			Preferences.getInstance().putString(Preferences.Key.REFERRER_NAME, referrer);
		}
	}
}
