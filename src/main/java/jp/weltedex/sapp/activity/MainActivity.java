/*
 * Hosts the web app in a full-screen WebView and connects its page scripts to native audio,
 * billing, ads and device-ID handling. onCreate builds the start URL from the stored UID, extra
 * parameters from Util and any ad referrer, then loads it. Page scripts call the methods of the
 * "jsInterface" bridge, and some of these answer by running JavaScript back through
 * mWebView.loadUrl. The lifecycle callbacks pause, resume and release the three players, the
 * banner view and the reward ads in step with the activity. Billing calls go to the IapActivity
 * base class, and this class supplies the report and finish URLs and a UI refresh hook.
 */
package jp.weltedex.sapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SimpleTimeZone;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.adreward.AdReward;
import jp.weltedex.sapp.amazon.iap.IapActivity;
import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;
import jp.weltedex.sapp.extension.ExMediaPlayer;
import jp.weltedex.sapp.extension.ExSoundPool;
import jp.weltedex.sapp.extension.ExVoiceMediaPlayer;
import jp.weltedex.sapp.extension.ExWebViewClient;
import jp.weltedex.sapp.gcm.GcmHelper;
import jp.weltedex.sapp.nativesdk.NativeSdk;

public class MainActivity extends IapActivity {

	/**
	 * Created in setupWidgets, so it is only usable after onCreate has run; onDestroy destroys it
	 * and sets it to null.
	 */
	public WebView mWebView;
	public ExMediaPlayer mPlayer;
	public ExSoundPool mPool;
	private ExVoiceMediaPlayer mVoice;
	protected String mAdMobUnitId;
	protected AdView mAdMobView;
	/**
	 * Banner height in density-independent pixels, passed to the page's adjustAdMobHeightBottom
	 * function; it stays 0 until a banner has been built.
	 */
	protected int mAdMobH = 0;

	private GcmHelper mGcmHelper;

	/**
	 * Created in setupWidgets on the UI thread, so any Runnable posted to it runs on that thread.
	 */
	public Handler mHandler;

	private Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// UIDの取得
		String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		Logger.d("uid= " + uid);

		// The layout must be inflated before setupWidgets, because findViewById only finds the
		// WebView in the inflated layout.
		setContentView(R.layout.activity_main);

		// ウィジェット関連の初期化処理
		setupWidgets();

		// 動画リワード
		AdReward.getInstance().createAdfurikun("YOUR_ADFURIKUN_MOVIE_REWARD_APP_ID", this);

		// URL
		Uri uriObj = Uri.parse(Util.filterDomain("http://web.service.example/index.php"));
		Uri.Builder builder = uriObj.buildUpon();

		// UIDがURLに含まれているか
		String uidParam = uriObj.getQueryParameter("uid");
		if (uidParam == null) {
			builder.appendQueryParameter("uid", uid);
		}

		// 追加のURLパラメータ
		Map<String, String> urlParams = Util.getUrlParams();
		// Extra parameters are appended in the map's iteration order, and a key already in the URL
		// is not checked, so it can appear twice.
		Iterator<Entry<String, String>> it = urlParams.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, String> urlParam = it.next();
			builder.appendQueryParameter(urlParam.getKey(), urlParam.getValue());
		}

		// 広告流入元
		String referrer = getIntent().getStringExtra("referrer");
		// The referrer extra is put there by TopActivity; a null or empty value adds no "aid"
		// parameter.
		if(!TextUtils.isEmpty(referrer)) {
			builder.appendQueryParameter("aid", referrer);
		}

		// リクエストURL
		String loadUrl = builder.build().toString();
		// The page loads only after setupWidgets has registered the bridge, so its scripts can
		// call jsInterface on the first load.
		mWebView.loadUrl(loadUrl);

		// 通知関係の初期化
		checkGcmPlayServices();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdReward.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mPlayer.resumeMusic();
		mPool.resumeSound();
		mVoice.resumeMusic();

		// Checked again on every resume, so a failed registration is retried when the user comes
		// back.
		checkGcmPlayServices();

		AdReward.getInstance().onResume();

		if (mAdMobView != null) {
			mAdMobView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(mPlayer!=null) {
			mPlayer.pauseMusic();
		}
		if(mVoice!=null) {
			mVoice.pauseMusic();
		}

		if (mAdMobView != null) {
			mAdMobView.pause();
		}

		AdReward.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdReward.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three players are released inside one try: an exception skips the remaining players
		// but is still reported, and the WebView teardown below runs either way.
		try {
		if(mPlayer!=null) {
			mPlayer.stopMusic();
			mPlayer = null;
		}
		if(mPool!=null) {
			mPool.release();
			mPool = null;
		}
		if(mVoice!=null) {
			mVoice.stopMusic();
			mVoice = null;
		}
		} catch(Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		if (mWebView != null) {
			mWebView.stopLoading();
			// The clients are detached before destroy so no page callbacks reach this activity
			// after it is gone.
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView = null;
		}
		if (mAdMobView != null) {
			mAdMobView.destroy();
		}

		NativeSdk.onDestroy();
		AdReward.getInstance().onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, known or not.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.update_menu:
			mWebView.reload();
			break;
		case R.id.clear_cache:
			mWebView.clearCache(true);
			break;
		case R.id.exit_menu:
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is no page to go back to does the
		// default handling run and close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void setupWidgets() {
		mHandler = new Handler();

		mWebView = findViewById(R.id.webview);

		// The page needs JavaScript, DOM storage and the web database; from API 16 on, the
		// database goes in the app's private "databases" directory.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setWebViewClient(new ExWebViewClient());

		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			File dir = this.getDir("databases", MODE_PRIVATE);
			if(!dir.exists()) dir.mkdirs();
			mWebView.getSettings().setDatabasePath(dir.getPath());
		}

		// The sync manager is created here because overwriteUID later calls
		// CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		mPlayer = new ExMediaPlayer();
		// The pool is built with one stream, and stopSoundPool rebuilds it with the same
		// arguments.
		mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mVoice = new ExVoiceMediaPlayer();

		JsInterface js = new JsInterface();
		// Page scripts reach the bridge methods below under this name, for example
		// jsInterface.bgm(url).
		mWebView.addJavascriptInterface(js, "jsInterface");
	}

	@Override
	protected String getBase64EncodedPublicKey() {
		return "".length() > 0 ? "" : null;
	}

	@Override
	protected void updateUi() {
		// プラチナ所持状況の更新をページに通知する
		mWebView.loadUrl("javascript:userCurrentPlatinum('" + getUUID() + "');");
	}

	@Override
	protected String getBillingFinishUrl() {
		// Both billing URLs pass through Util.filterDomain, as the start URL does.
		return Util.filterDomain("http://web.service.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php");
	}

	@Override
	protected String getBillingReportUrl() {
		return Util.filterDomain("http://web.service.example/rewrite/index.php?rewrite=api/purchase_report_android.php");
	}

	private void checkGcmPlayServices() {
		// A new helper is made on each call, from onCreate and from every onResume.
		mGcmHelper = new GcmHelper(this);
		// Google Play Servicesの確認
		if(mGcmHelper.checkPlayServices(this)) {
			// リグレーションIDの取得
			final String regid = mGcmHelper.getRegistrationId();
			Logger.d("[GcmHelper.getRegistrationId]"+regid);
			// 未登録なら
			if("".equals(regid)) {
				// 新しく取得
				mGcmHelper.registerInBackground();
			}
		} else {
			Logger.d("No valid Google Play Services APK found.");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * The WebView calls these methods on a background thread rather than the UI thread, so any
	 * work that touches views goes through runOnUiThread or mHandler.
	 */
	private class JsInterface {
		public JsInterface() {
		}
		@JavascriptInterface
		public void overwriteUID(String args) {
			Logger.d(args);
			String[] argArray = args.split("/", 0);

			final String overwriteUID = argArray[0];
			String overwriteType = argArray[1];
			final String javascriptFunction = argArray[2];

			Logger.d(overwriteUID);
			Logger.d(overwriteType);
			Logger.d(javascriptFunction);

			String beforeUID;
			String afterUID;
			try {
				// 引き継ぎ古いUID取得
				beforeUID = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
				Logger.d("beforeUID= " + beforeUID);

				// UID保存
				Preferences.getInstance().putString(Preferences.Key.UID_NAME, overwriteUID);

				// 新しいUID取得
				afterUID = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
				Logger.d("afterUID= " + afterUID);

				// The new UID is already stored at this point; if either read gives null, no
				// cookies are set and the page callback is not run.
				if (beforeUID == null || afterUID == null) {
					return;
				}
			}catch(Exception e) {
				GoogleAnalyticsManager.sendCrashReport(e);
				return;
			}

			// クッキーセット
			Date expiredDate = new Date();
			// 15552000 seconds is 180 days (180 × 86400). The multiplication uses long because
			// 15552000 × 1000 is larger than the int range.
			expiredDate.setTime(expiredDate.getTime() + 15552000L * 1000L);
			String GMTString = toGmtString(expiredDate);

			// All three cookies share the same expiry, the same filtered domain and path "/", and
			// each records one value of the transfer.
			String cookiesetScript1 = String.format("overwrite_type=%1$s; expires=%2$s; domain=%3$s; path=/;", overwriteType, GMTString, Util.filterDomain("web.service.example"));
			Logger.d(cookiesetScript1);

			String cookiesetScript2 = String.format("overwrite_after_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", afterUID, GMTString, Util.filterDomain("web.service.example"));
			Logger.d(cookiesetScript2);

			String cookiesetScript3 = String.format("overwrite_before_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", beforeUID, GMTString, Util.filterDomain("web.service.example"));
			Logger.d(cookiesetScript3);

			// クッキーセットをセットする
			CookieManager.getInstance().setCookie(Util.filterDomain("http://web.service.example/index.php"), cookiesetScript1);
			CookieManager.getInstance().setCookie(Util.filterDomain("http://web.service.example/index.php"), cookiesetScript2);
			CookieManager.getInstance().setCookie(Util.filterDomain("http://web.service.example/index.php"), cookiesetScript3);

			// Writes the cookies set above to storage before the page callback reads them.
			CookieSyncManager.getInstance().sync();

			// 引き継ぎ処理を実行
			final String execFuncString = String.format("javascript:%1$s('%2$s','%3$s','%4$s');", javascriptFunction, overwriteType, afterUID, beforeUID);
			Logger.d(execFuncString);
			// The thread only posts to mHandler, so loadUrl runs on the UI thread where WebView
			// calls must be made.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(execFuncString);
						}
					});
				}
			}).start();
		}
		/**
		 * Produces text such as "Sat, 05-Jan-2030 12:00:00 GMT". The default locale is set to US
		 * before the formatter is built, so day and month names come out in English, and it is
		 * restored afterwards.
		 */
		private String toGmtString(Date date) {
			Locale prevLocale = Locale.getDefault();
			Locale.setDefault(Locale.US);
			SimpleDateFormat sd = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
			sd.setTimeZone(new SimpleTimeZone(0, "GMT"));
			String formated = sd.format(date);
			Locale.setDefault(prevLocale);
			return formated;
		}


		@JavascriptInterface
		public void bgm(String url) {
			Logger.d("IN, url= " + url);
			if (TextUtils.isEmpty(url)) {
				return;
			}
			// A null or empty URL is ignored; otherwise the URL goes to the music player.
			mPlayer.startMusic(url);

			Logger.d("OUT");
		}

		@JavascriptInterface
		public void click(String url) {
			Logger.d("IN, url= " + url);
			if (TextUtils.isEmpty(url)) {
				return;
			}
			// Gives the URL to the one-stream pool; playSound plays the pool's sound separately.
			mPool.startSound(url);

			Logger.d("OUT");
		}

		@JavascriptInterface
		public void playSound() {
			Logger.d("IN");
			mPool.play();
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopMediaPlayer() {
			Logger.d("IN");
			try {
			// The player is stopped and then replaced with a new instance, so later bgm calls
			// still have a player to use.
			if( mPlayer != null ) {
				Logger.d("stopMusic");
				mPlayer.stopMusic();
				mPlayer = null;
			}
			mPlayer = new ExMediaPlayer();
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopSoundPool() {
			Logger.d("IN");
			try {
			if( mPool != null ) {
				Logger.d("release");
				mPool.release();
				mPool = null;
			}
			// Rebuilt with the same arguments as in setupWidgets.
			mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void loadVoice(String url) {
			// Only logs the URL; no voice is loaded here.
			Logger.d("IN,url= "+ url);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void playVoice(String url) {
			Logger.d("IN, url= " + url);
			if (TextUtils.isEmpty(url)) {
				return;
			}
			mVoice.startMusic(url);

			Logger.d("OUT");
		}

		@JavascriptInterface
		public void stopVoice() {
			Logger.d("IN");
			try {
			if( mVoice != null ) {
				Logger.d("stopMusic");
				mVoice.stopMusic();
				mVoice = null;
			}
			mVoice = new ExVoiceMediaPlayer();
			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void startExternalApp(String url) {
			// The BROWSABLE category limits the match to activities that accept links opened from
			// a browser; the flags start the target in a new task.
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			it.addCategory(Intent.CATEGORY_BROWSABLE);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(it);
		}

		@JavascriptInterface
		public void showAlertMessage(final String text) {
			// The dialog is built on the UI thread because the bridge call arrives on a background
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
			ad.setMessage(text);
			ad.setPositiveButton(R.string.alert_btn_ok, null);
			ad.create().show();
				}
			});
		}

		@JavascriptInterface
		public void sendSystemInfo() {
		}

		@JavascriptInterface
		public void inventory() {
			execInventory();
		}

		@JavascriptInterface
		public void billing(String productId) {
			execBilling(productId);
		}

		@JavascriptInterface
		public void billingSubs(String productId) {
			execBillingSubs(productId);
		}

		@JavascriptInterface
		public void retry() {
			execBillingRetry();
		}

		@JavascriptInterface
		public void report() {
			sendBillingReport();
		}

		@JavascriptInterface
		public void loadAdMob(final String adUnitId, final String adSize) {
			// A null or empty unit ID hides any banner already shown; if none has been created,
			// nothing happens.
			if (adUnitId == null || adUnitId.length() == 0) {
				if (mAdMobView == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdMobView.setVisibility(View.GONE);
					}
				});
				return;
			}

			// 表示済みの場合は非表示→表示で済ませるための再開
			if (mAdMobView != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdMobView.setVisibility(View.VISIBLE);
						// 広告バーのHeightを含んだJavaScript関数を呼び出す
						mWebView.loadUrl("javascript:adjustAdMobHeightBottom(" + mAdMobH + ", '" + getResources().getDisplayMetrics().density + "');");
					}
				});
			}
			// 初期化する
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Checked again inside the Runnable because a second call can be queued
						// before the first one creates the view.
						if (mAdMobView == null) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							// Centred, with its bottom edge lined up with the WebView's bottom, so
							// it covers the bottom of the page.
							params.addRule(RelativeLayout.ALIGN_BOTTOM, mWebView.getId());

							mAdMobView = new AdView(mContext);
							mAdMobView.setLayoutParams(params);
							mAdMobView.setId(R.id.admobView);

							ViewGroup parentVg = (ViewGroup)mWebView.getParent();

							parentVg.addView(mAdMobView);

							// AdUnitIdの設定
							mAdMobUnitId = adUnitId;
							mAdMobView.setAdUnitId(mAdMobUnitId);

							// adSize must not be null here. For a smart banner, the pixel height
							// is divided by density: for example, 150 px at density 3.0 gives 50.
							// The fixed sizes already report their height in dp.
							if (adSize.equals("smart_banner")) {
								mAdMobView.setAdSize(AdSize.SMART_BANNER);
								mAdMobH = (int)(AdSize.SMART_BANNER.getHeightInPixels(mContext) / getResources().getDisplayMetrics().density);
							}
							else if (adSize.equals("large_banner")) {
								mAdMobView.setAdSize(AdSize.LARGE_BANNER);
								mAdMobH = AdSize.LARGE_BANNER.getHeight();
							}
							else {
								mAdMobView.setAdSize(AdSize.BANNER);
								mAdMobH = AdSize.BANNER.getHeight();
							}
						}

						// リクエストを作成する
						AdRequest adRequest = new AdRequest.Builder().build();

						// The ad is requested only when both the size and the unit ID are set;
						// otherwise the view stays hidden.
						if (mAdMobView.getAdSize() != null && mAdMobView.getAdUnitId() != null) {
							mAdMobView.setVisibility(View.VISIBLE);
							// 広告をリクエストする
							mAdMobView.loadAd(adRequest);
							// 広告バーのHeightを含んだJavaScript関数を呼び出す
							mWebView.loadUrl("javascript:adjustAdMobHeightBottom(" + mAdMobH + ", '" + getResources().getDisplayMetrics().density + "');");
						}
						else {
							mAdMobView.setVisibility(View.GONE);
						}

					}
				});

			}
		}

		@JavascriptInterface
		public void showAdInterstitial (String paramStringJsonedBase64encoded){
			NativeSdk.showAdInterstitial(paramStringJsonedBase64encoded, MainActivity.this);
		}

		@JavascriptInterface
		public void showAdBanner (String paramStringJsonedBase64encoded) {
			NativeSdk.showAdBanner(paramStringJsonedBase64encoded, MainActivity.this, mWebView);
		}

		@JavascriptInterface
		public void chartboostShowInterstitial() {
		}

		@JavascriptInterface
		public void foxEventTutorial() {
		}

		@JavascriptInterface
		public void adReward(final String adRewardType, String adId, String token, String finishUrl){
			Logger.i("adReward:" + adRewardType + " token:" +token+ " finishUrl:" + finishUrl);
			// The four values are stored at positions 0 to 3 in the order type, ad ID, token and
			// finish URL.
			SparseArray<String> paramsArr = new SparseArray<String>();
			paramsArr.put(0, adRewardType);
			paramsArr.put(1, adId);
			paramsArr.put(2, token);
			paramsArr.put(3, finishUrl);
			AdReward.getInstance().start(paramsArr);
		}

		@JavascriptInterface
		public void htmlLoading (String enabled) {
		}

		@JavascriptInterface
		public void htmlLoadComplete (String enabled) {
		}
	}
}
