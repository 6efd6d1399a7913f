/*
 * Keeps form submissions in one file in the app's files directory. Each addRecord call appends one
 * URL-encoded line, and deleteBackup removes the whole file at once.
 */
package jp.co.dalrizo.fox.net.form;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jp.weltedex.sapp.SappApplication;

/**
 * 送信に失敗したformのバックアップ<br />
 * 1件を1行（URLエンコードしたform）としてアプリのファイル領域に保持する
 */
public class FormBackup {

	public static final String FILE_NAME = "form_backup";

	/**
	 * The path is built again on each call from SappApplication's static context, so it only works
	 * after the application's onCreate has run.
	 */
	private static File file() {
		return new File(SappApplication.getContext().getFilesDir(), FILE_NAME);
	}

	public static void addRecord(List<NameValuePair> params) {
		try {
			// Append mode keeps earlier records. On IOException this record is dropped after its
			// stack trace is printed.
			FileWriter writer = new FileWriter(file(), true);
			writer.write(URLEncodedUtils.format(params, "UTF-8") + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteBackup() {
		file().delete();
	}
}
