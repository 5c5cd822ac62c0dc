/*
 * Runs one HTTP GET off the main thread and hands the result to a listener on the main thread.
 * execute submits doInBackground to a one-thread executor, then posts onPostExecute with the
 * returned DPResponse to a main-looper handler. The listener and cancel flag are static, so all
 * instances share them: constructing a task clears the flag, and setting a listener replaces the
 * previous one. Callers construct the task, set the listener, then call execute, as
 * DPManager.discover does.
 */
package com.dalvolor.paragonserver.paragonserver;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP request class
 */

public class HttpDiscoverTask {
	private String            url;
	/**
	 * Checked only at delivery, so cancelling suppresses the callback but not the request itself.
	 */
	public    static  boolean isCancel;

	public static DPResponse.OnDiscoverListener onDiscoverListener;

	// コンストラクタ
	public HttpDiscoverTask(String url){
		this.url = url;
		// Resets the shared flag, so a cancel issued before this task was constructed does not
		// affect it.
		isCancel = false;
	}

	/**
	 * Listeners option
	 *
	 * @param listener Listeners
	 */
	public void setOnDiscoverListener(DPResponse.OnDiscoverListener listener) {
		HttpDiscoverTask.onDiscoverListener = listener;
	}

	protected DPResponse doInBackground(String... uris){

		HttpURLConnection conn    = null;
		DPResponse         result = new DPResponse();

		try {
			boolean isHttps = (uris[0].toLowerCase().startsWith("https://"));
			URL url = new URL(uris[0]);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);

			if (isHttps){
				conn = DPCommon.setSSLSettings((HttpsURLConnection) conn);
				// A null from setSSLSettings makes the whole task return null, which the listener
				// receives instead of a response.
				if(conn == null){
					return null;
				}
			}
			conn.connect();
			// Set before the body is read. If getInputStream then throws, as HttpURLConnection
			// does for error statuses, the IOException handler replaces this code with
			// ERR_CONNECT.
			result.setResponseCode(conn.getResponseCode());
			// Get the response
			InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
			BufferedReader rd = new BufferedReader(inputStreamReader);
			String line;
			StringBuilder sb = new StringBuilder();
			// readLine strips line breaks, so a multi-line body is joined into one line.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			inputStreamReader.close();
			result.setResponse(sb.toString());
		}
		catch (SocketTimeoutException ste){
			ste.printStackTrace();
			result.setResponseCode(DPCommon.ERR_CONNECT);
			result.setResponse(ste.toString());
		}
		catch (ProtocolException pe){
			pe.printStackTrace();
			result.setResponseCode(DPCommon.ERR_CONNECT);
			result.setResponse(pe.toString());
		}
		catch (MalformedURLException mue){
			mue.printStackTrace();
			result.setResponseCode(DPCommon.ERR_CONNECT);
			result.setResponse(mue.toString());
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			result.setResponseCode(DPCommon.ERR_CONNECT);
			result.setResponse(ioe.toString());
		}
		return result;
	}
	protected void onPostExecute(DPResponse result){

		// A null result still reaches the listener when not cancelled.
		if(onDiscoverListener != null && !isCancel){
			onDiscoverListener.onDiscoverResult(result);
		}
	}

	public void execute(final String... uris){

		// Each call creates a new executor. Calling shutdown right after submission lets the
		// queued job finish and then releases the thread.
		ExecutorService 			executor = Executors.newSingleThreadExecutor();
		final Handler 				handler  = new Handler(Looper.getMainLooper());

		executor.execute(new Runnable(){
			@Override
			public void run() {
				final DPResponse response = doInBackground(uris);
				// Posting to the main looper makes the listener run on the UI thread, not on the
				// executor thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(response);
					}
				});
			}
		});
		executor.shutdown();
	}

	public void setCancelDiscover(){
		isCancel = true;
	}
}
