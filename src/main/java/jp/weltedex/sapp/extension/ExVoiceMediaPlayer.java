/*
 * Wraps MediaPlayer as a one-shot voice player at half volume that does not loop. startMusic loads
 * a clip only while nothing is playing, so a voice already in progress is not cut off by another.
 * pauseMusic saves the position in timeElapsed, and resumeMusic reloads musicUrl and seeks back to
 * that position. stopMusic releases the player and clears both fields. Load failures are reported
 * to the crash reporter instead of propagating.
 */
package jp.weltedex.sapp.extension;

import android.media.MediaPlayer;
import android.text.TextUtils;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;

/**
 * ボイス用のメディアプレイヤーの拡張クラス
 */
public class ExVoiceMediaPlayer extends MediaPlayer
{
	/** 現在までで音楽が鳴っていた時間 */
	public int timeElapsed = 0;

	/**
	 * 再生中の音声ファイルのパス名
	 */
	public String musicUrl;

	/**
	 * 音楽を再開する<br />
	 * 一時停止する前の位置から再開する
	 */
	public void resumeMusic()
	{
		Logger.d("IN");

		// パス名が存在し、かつ音楽が停止中の場合
		if (!TextUtils.isEmpty(musicUrl) && !isPlaying())
		{
			// 音楽ファイルを再生する処理を記述する
			try
			{
				Logger.d(" 現在の音声再生位置= " + timeElapsed + " 音声ファイルの長さ(時間）= " + getDuration());
				// 音楽再生初期化
				reset();
				// 音楽ファイル名を設定し、準備させる
				setDataSource(musicUrl);
				setLooping(false);
				setVolume(0.5f, 0.5f);
				prepare();
				// 開始位置に移動する
				seekTo(timeElapsed);
				// 音楽再生を再開する
				start();
				Logger.d("Voice Restart!");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
		}
		Logger.d("OUT");
	}

	/**
	 * 音楽を再生する<br />
	 * 音楽ファイル名はurlを用いる
	 */
	public void startMusic(String url)
	{
		Logger.d("IN, url= " + url);

		// 引数不正チェック
		if (TextUtils.isEmpty(url))
		{
			return;
		}

		// 音楽ファイル名が渡された（空文字でない）で且つ音楽再生中でない場合
		if (!isPlaying())
		{
			musicUrl = url;
			// 音楽ファイルを再生する処理を記述する
			try
			{
				// 音楽再生初期化
				reset();
				// 音楽ファイル名を設定し、準備させる
				setDataSource(musicUrl);
				setLooping(false);
				setVolume(0.5f, 0.5f);
				prepare();
				// 開始位置に移動する
				seekTo(0);
				// 音楽再生する
				start();

				Logger.d("Voice start! 現在の音声再生位置= " + getCurrentPosition() + " 音声ファイルの長さ(時間）= " + getDuration());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
		}
		Logger.d("OUT");
	}

	/**
	 * 後から音声を変更できるようにする
	 * 
	 * @param url
	 *            新しい音楽ファイルのパス名
	 */
	public void changeMusic(String url)
	{
		Logger.d("IN, url= " + url);
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		startMusic(url);
		Logger.d("OUT");
	}

	/**
	 * 音楽再生を停止する
	 */
	public void stopMusic()
	{
		Logger.d("IN");
		if (isPlaying())
		{
			stop();
		}
		// 音楽再生を開放する
		release();
		timeElapsed = 0;
		musicUrl = null;
		Logger.d("OUT");
	}

	/**
	 * 音楽再生を一時停止する
	 */
	public void pauseMusic()
	{
		Logger.d("IN");
		// 停止する前に現在の再生位置を記録しておく
		if (isPlaying())
		{
			Logger.d(" 現在の音声再生位置= " + getCurrentPosition() + " 音声ファイルの長さ(時間）= " + getDuration());
			timeElapsed = getCurrentPosition();
			// 音楽再生を一時停止する
			pause();
		}
		Logger.d("OUT");
	}
}
