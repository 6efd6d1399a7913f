/*
 * Extends SoundPool to hold a single sound effect. startSound loads a new path into soundID.
 * resumeSound reloads the stored path only while soundID is zero or below. play fires whatever
 * soundID holds.
 */
package jp.weltedex.sapp.extension;

import android.media.SoundPool;
import android.text.TextUtils;

import jp.weltedex.sapp.common.Logger;

public class ExSoundPool extends SoundPool
{
	public int soundID;
	public String soundUrl;

	public ExSoundPool(int maxStreams, int streamType, int srcQuality)
	{
		super(maxStreams, streamType, srcQuality);
	}

	/**
	 * 音声を再読み込みする
	 */
	public void resumeSound()
	{
		Logger.d("IN");
		if (!TextUtils.isEmpty(soundUrl) && soundID <= 0)
		{
			soundID = load(soundUrl, 1); // 音声ファイルのロード
		}
		Logger.d("OUT");
	}

	/**
	 * 音声を読み込む
	 *
	 * @param url
	 *            音声ファイルのパス名
	 */
	public void startSound(String url)
	{
		Logger.d("IN, url= " + url);

		// 音声ファイル名が渡された（空文字でない）場合
		if (!TextUtils.isEmpty(url) && !url.equals(soundUrl))
		{
			soundUrl = url;
			soundID = load(soundUrl, 1); // 音声ファイルのロード
		}
		Logger.d("OUT");
	}

	/**
	 * 音声を再生する
	 */
	public void play()
	{
		Logger.d("IN");
		// Left and right volume are 0.5, priority is 1, loop 0 means play once, and rate 1.0 is
		// normal speed.
		play(soundID, 0.5f, 0.5f, 1, 0, 1.0f);
		Logger.d("OUT");
	}
}
