/*
 * Static helpers shared across the app. They cover server URL rewriting driven by the sapp.server
 * system property, parameter maps describing the app and device, a lenient integer parse, and a
 * debuggable-flag check.
 */
package jp.weltedex.sapp.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.weltedex.sapp.SappApplication;

/**
 * 共通処理
 */
public class Util {

	/** ゲームサーバーの向き先（例: http://127.0.0.1:8080）を指定するシステムプロパティ */
	public static final String SERVER_PROPERTY = "sapp.server";

	/**
	 * Matches a scheme and a host ending in .example, up to a path, query, fragment or port
	 * delimiter or the end of the string. The lookahead leaves that delimiter in place.
	 */
	private static final Pattern SERVER_URL = Pattern.compile("\\w+://[^/?#:]+\\.example(?=[/?#:]|$)");
	private static final Pattern SERVER_HOST = Pattern.compile("[^/?#:]+\\.example");

	/**
	 * sapp.serverが設定されていれば、.exampleのサーバーをその値に置き換える
	 */
	public static String filterDomain(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		if (SERVER_HOST.matcher(url).matches()) {
			return Uri.parse(server).getHost();
		}
		return SERVER_URL.matcher(url).replaceAll(Matcher.quoteReplacement(server));
	}

	/**
	 * ページURLとサーバー通信に付ける共通パラメータ（アプリのバージョン、OSのバージョン、機種コード）
	 */
	public static Map<String, String> getUrlParams() {
		// LinkedHashMap keeps insertion order, so the parameters come out in the order they are
		// put.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("app_version", getVersionName());
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		return params;
	}

	/**
	 * 課金レポート用の端末・OS情報
	 */
	public static Map<String, String> getSystemInfo() {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("manufacturer", Build.MANUFACTURER);
		info.put("brand", Build.BRAND);
		info.put("device", Build.DEVICE);
		info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
		return info;
	}

	/**
	 * 文字列の数値、数値でなければ0
	 */
	public static int str2Int(String str) {
		// For example, "12" gives 12, while "1.5", null or out-of-range text all give 0.
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isDebuggable() {
		return (SappApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private static String getVersionName() {
		Context context = SappApplication.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GoogleAnalyticsManager.sendCrashReport(e);
			// On failure the stack trace is logged and an empty version goes into the parameters.
			return "";
		}
	}
}
