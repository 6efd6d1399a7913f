/*
 * Routes WebView navigation and shows a loading dialog while pages load. shouldOverrideUrlLoading
 * sends store links and one share-URL prefix to external activities. Hosts other than the filtered
 * game domain load unchanged. Game-domain URLs are reloaded with uid, the common parameters and
 * device_code appended. onPageStarted opens a progress dialog with a frame animation, and
 * onPageFinished or onReceivedError closes it. The three callbacks share mDialog and mAnimation.
 * On error, a local page is shown along with a retry dialog that reloads the failing URL.
 */
package jp.weltedex.sapp.extension;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Map;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;
import jp.weltedex.sapp.common.Util;

/**
 * WebView拡張クラス
 */
public class ExWebViewClient extends WebViewClient
{
	public static final String TAG = "ExWebViewClient";
	public Dialog mDialog;
	public AnimationDrawable mAnimation;
	public Handler mHandler;

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Logger.d("IN, view= " + view + " url= " + url);
		boolean result = false;
		Uri uri = Uri.parse(url);
		if (url.startsWith("market://"))
		{
			view.stopLoading();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK allows starting an activity from the WebView's context, which need not be
			// an Activity. Combined with MULTIPLE_TASK, a separate task may be created for each
			// link.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try
			{
				view.getContext().startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Logger.d("no app for " + url);
			}
			Logger.d("OUT, return true");
			result = true;
		}
		else if (url.startsWith("http://line.naver.jp/R/msg/"))
		{
			view.stopLoading();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			view.getContext().startActivity(intent);
			Logger.d("OUT, return true");
			result = true;
		}
		else if (!Util.filterDomain("web.service.example").equals(uri.getHost()))
		{
			// ゲーム外のサイトにはuidと共通パラメータを付けない
			Logger.d("OUT, return false");
			result = false;
		}
		else
		{
			// 画面遷移時は呼び元にuidと機種コードを付ける
			String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);

			Uri.Builder builder = uri.buildUpon();

			String uidParam = uri.getQueryParameter("uid");
			// Only uid is skipped when it is already present. The common parameters and
			// device_code are appended on every pass, even if the URL already carries them.
			if (null == uidParam)
			{
				builder.appendQueryParameter("uid", uid);
			}
			// 共通のURLパラメータを付ける
			Map<String, String> urlParams = Util.getUrlParams();
			for (Map.Entry<String, String> urlParam : urlParams.entrySet())
			{
				builder.appendQueryParameter(urlParam.getKey(), urlParam.getValue());
			}

			// device_codeはuidと同じ値を入れとく
			builder.appendQueryParameter("device_code", uid);

			// 画面遷移先の準備
			view.loadUrl(builder.build().toString());
			Logger.d("OUT, return true");
			// Returning true cancels the original navigation, so only the rewritten URL started by
			// loadUrl above is loaded.
			result = true;
		}
		return result;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Logger.d("IN, view= " + view + " url= " + url + " favicon= " + favicon);
		// ダイアログを表示する
		if (mDialog == null || mDialog.isShowing() == false)
		{
			mHandler = new Handler();
			mDialog = new Dialog(view.getContext(), R.style.ProgressTheme);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.show();

			ImageView iv = mDialog.findViewById(R.id.loading_image);
			iv.setBackgroundResource(R.drawable.ic_loading);
			mAnimation = (AnimationDrawable) iv.getBackground();

			// Starting the animation is posted to the handler instead of run directly. This defers
			// it until after this callback returns, once the dialog's view is attached.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mAnimation.start();
				}
			});
		}
		Logger.d("OUT");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		Logger.d("IN, view= " + view + " url= " + url);
		if (mDialog != null)
		{
			if (mDialog.isShowing() == true)
			{
				mDialog.dismiss();
			}
		}
		if (mAnimation != null)
		{
			mAnimation.stop();
		}
		else
		{
			Logger.d("mAnimation is NULL");
		}
		// Clearing the reference makes the next onPageStarted build a fresh dialog.
		mDialog = null;
		Logger.d("OUT");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
	{
		Logger.d("IN, view= " + view + " errorCode= " + errorCode + " description= " + description + " failingUrl= "
				+ failingUrl);
		// ダイアログ破棄
		if (mDialog != null)
		{
			if (mDialog.isShowing() == true)
			{
				mDialog.dismiss();
			}
		}
		mAnimation.stop();
		mDialog = null;

		// エラー発生時の画面を表示
		view.loadUrl("file:///android_asset/error.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.network_error);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.network_error_description);
		builder.setPositiveButton(R.string.network_retry, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 元のURLのまま表示を行う
				view.loadUrl(failingUrl);
			}
		});
		builder.setCancelable(false).create().show();
		Logger.d("OUT");
	}
}
