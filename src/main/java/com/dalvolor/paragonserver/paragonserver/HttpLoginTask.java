/*
 * Sends one IPP request as an HTTP POST with Basic authorization on a background thread, then
 * hands the result to the listener on the main thread. execute() runs doInBackground() on a fresh
 * single-thread executor and posts onPostExecute() to the main looper. doInBackground() builds the
 * body with createRequest(), which subclasses override to send other requests. The volatile
 * isCancel and connection fields are shared between the worker thread and whichever thread calls
 * setCancelLogin(). The listener must be set before the result arrives, because it is read only at
 * delivery.
 */
package com.dalvolor.paragonserver.paragonserver;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * IPP request class: POSTs an IPP request with Basic authorization ("user:pass"). The login
 * request is an empty one, which only checks the credentials.
 */

public class HttpLoginTask {
	private String            url;
	private String            userpass;
	private volatile boolean  isCancel;
	/**
	 * Null until doInBackground() has set up the connection; published so setCancelLogin() can
	 * disconnect it from another thread.
	 */
	private volatile HttpURLConnection connection;

	private DPResponse.OnLoginListener onLoginListener;

	// コンストラクタ
	public HttpLoginTask(String url, String userpass){
		this.url = url;
		this.userpass = userpass;
	}

	/**
	 * Listeners option
	 *
	 * @param listener Listeners
	 */
	public void setOnLoginListener(DPResponse.OnLoginListener listener) {
		this.onLoginListener = listener;
	}

	/**
	 * The IPP request to send.
	 */
	protected byte[] createRequest() throws IOException {
		// The default body is an empty IPP request, which only checks the credentials.
		IppRequest request = new IppRequest("login");
		request.createIppEmptyRequest();
		return request.getBytes();
	}

	/**
	 * Answers the HTTP status, or the DPCommon error of the step that failed; null when the
	 * request can't be made.
	 */
	protected DPResponse doInBackground(String... uris){

		DPResponse result = new DPResponse();
		byte[]     body;
		// Tracks the phase under way, so a failure reports that phase's DPCommon code; it starts
		// at ERR_CONNECT so failures while opening or connecting report that code.
		int        step   = DPCommon.ERR_CONNECT;

		try {
			body = createRequest();
		} catch (IOException e) {
			// If the body can't be built, the result is null, and onPostExecute() passes that null
			// on to the listener.
			e.printStackTrace();
			return null;
		}
		try {
			boolean isHttps = (uris[0].toLowerCase().startsWith("https://"));
			HttpURLConnection conn = (HttpURLConnection)new URL(uris[0]).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The length is known up front, so the body is streamed with a fixed Content-Length.
			conn.setFixedLengthStreamingMode(body.length);
			conn.setReadTimeout(DPCommon.mReadTimeout);
			conn.setConnectTimeout(DPCommon.mConnectTimeout);
			conn.setRequestProperty("Content-Type", "application/ipp");
			// NO_WRAP keeps the Base64 text on one line, so no line break ends up in the header;
			// for example, "u:p" encodes to "dTpw".
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(userpass.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

			if (isHttps){
				// When setSSLSettings returns null, no request is sent and the result is null.
				conn = DPCommon.setSSLSettings((HttpsURLConnection) conn);
				if(conn == null){
					return null;
				}
			}
			// Stored before connect(), so a cancel can also break off a connect that hangs.
			connection = conn;
			conn.connect();
			step = isHttps ? DPCommon.ERR_SSLWRITE : DPCommon.ERR_WRITE;
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			step = DPCommon.ERR_READ;
			int code = conn.getResponseCode();
			// Statuses of 400 and up carry their body on the error stream, which can be null; the
			// read loop and close() guard against that.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[DPCommon.SIZE_READBUFF];
			int length;
			while (in != null && (length = in.read(buffer)) > 0) {
				response.write(buffer, 0, length);
			}
			if (in != null) {
				in.close();
			}
			// A 500 with an empty body is reported as ERR_500ERR_NOBODY; a 500 that has a body
			// keeps the code 500.
			result.setResponseCode(code == 500 && response.size() == 0 ? DPCommon.ERR_500ERR_NOBODY : code);
			result.setResponse(response.toString("UTF-8"));
		}
		catch (SocketTimeoutException ste){
			ste.printStackTrace();
			// SocketTimeoutException is an IOException, so it must be caught first; a timeout
			// while reading becomes ERR_READ_SOCKTIMEOUT, and one while connecting or writing
			// keeps that phase's code.
			result.setResponseCode(step == DPCommon.ERR_READ ? DPCommon.ERR_READ_SOCKTIMEOUT : step);
			result.setResponse(ste.toString());
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			result.setResponseCode(step);
			result.setResponse(ioe.toString());
		}
		return result;
	}

	protected void onPostExecute(DPResponse result){

		// Runs on the main thread; after setCancelLogin() the result is dropped, even one that was
		// already on its way.
		if(onLoginListener != null && !isCancel){
			onLoginListener.onLoginResult(result);
		}
	}

	public void execute(final String... uris){

		// Each call gets its own executor; shutdown() lets the submitted task finish before the
		// thread ends.
		ExecutorService 			executor = Executors.newSingleThreadExecutor();
		final Handler 				handler  = new Handler(Looper.getMainLooper());

		executor.execute(new Runnable(){
			@Override
			public void run() {
				final DPResponse response = doInBackground(uris);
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

	/**
	 * No result is delivered after this, and a request under way is broken off.
	 */
	public void setCancelLogin(){
		// The flag is set before disconnecting, so the IOException that disconnect() causes in the
		// worker leads to no report; the field is copied first so a null check and the call see
		// the same connection.
		isCancel = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}
}
