/*
 * Sends form fields as a URL-encoded HTTP POST in the background, then acts on the reply.
 * doInBackground passes the URL to executeRequest, which returns a ResponseStatus. onPostExecute
 * passes that to handleResult, which calls FormBackup.deleteBackup on a 200 status or
 * FormBackup.addRecord with backupParams on any other code. A null result skips both calls.
 */
package jp.co.dalrizo.fox.net.form;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * formによりサーバに送信するためのAsyncTask
 */
public class FormPostTask extends AsyncTask<Object, Object, Object>{
	
	public List<NameValuePair> backupParams = null;
	
	public List<NameValuePair> params = null;
	
	/**
	 * If backupParams is null, params is left null, so executeRequest returns null and nothing is
	 * sent or backed up.
	 */
	public FormPostTask(List<NameValuePair> backupParams, List<NameValuePair> params){

		if(backupParams != null){
			this.backupParams = backupParams;
			this.params = params;
		} else {
			this.backupParams = new ArrayList<NameValuePair>();
		}
	}
	
	protected ResponseStatus executeRequest(String... params) {

		// Only params[0] is used, as the target URL.
		if(params == null || params.length == 0 || backupParams ==null || this.params == null || this.params.size() == 0)
		    return null;
		
		ResponseStatus responseStatus = new ResponseStatus();

		HttpPost httpRequest = new HttpPost(params[0]);
		HttpClient httpClient = new DefaultHttpClient();
		
		// Any exception from encoding or executing is turned into 503, so handleResult stores a
		// backup record.
		try{
			
			// set enity
			httpRequest.setEntity(new UrlEncodedFormEntity(this.params, HTTP.UTF_8));
			
			// set timeout
        	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			
			// set common user agent
			String userAgent = "ADMAGESMPHSDK/Android/3.3.1/CZ/{0}/{1}/{2}/GL";
			httpClient.getParams().setParameter("http.useragent", userAgent);
			
			// get response
			HttpResponse response = httpClient.execute(httpRequest);
			
			responseStatus.setStatusCode(response.getStatusLine().getStatusCode());
			
		} catch (Exception e) {
			// return error code
			responseStatus.setStatusCode(503);
		} finally {
			// shutdown
			httpClient.getConnectionManager().shutdown();
		}

		return responseStatus;
	}

	protected void reportProgress(String... values) {
		super.onProgressUpdate(values);
	}

	protected void handleResult(ResponseStatus result) {

		// Null means the request was never sent, and no backup action is taken.
		if(result != null){
			// deal with 200
			if(200 == result.getStatusCode())
				// success, remove backup information
				// delete backup
				FormBackup.deleteBackup();
			else 
				// get error status code, add record to backup
				FormBackup.addRecord(backupParams);
		}
		return ;
	}

	@Override
	protected Object doInBackground(Object... args) {
		// The array cast only succeeds when execute was given a String[]. A plain Object[] throws
		// ClassCastException here.
		return executeRequest((String[]) args);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		reportProgress((String[]) values);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread once doInBackground returns.
		handleResult((ResponseStatus) result);
	}
	
	// status code of Response
	class ResponseStatus {
		
		private int statusCode;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		
	}
}
