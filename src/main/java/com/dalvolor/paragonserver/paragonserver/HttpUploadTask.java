package com.dalvolor.paragonserver.paragonserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

/**
 * IPP print request class: sends the document at fileUrl (a path or a file:// URL) as a print
 * job named fileName, with its colour and duplex settings, in the way HttpLoginTask sends.
 */

public class HttpUploadTask extends HttpLoginTask {
	private String  fileName;
	private String  fileUrl;
	private Boolean isColor;
	private Boolean isDuplex;

	// コンストラクタ
	public HttpUploadTask(String url, String userpass, String fileName, String fileUrl, Boolean isColor, Boolean isDuplex){
		super(url, userpass);
		this.fileName = fileName;
		this.fileUrl = fileUrl;
		this.isColor = isColor;
		this.isDuplex = isDuplex;
	}

	/**
	 * Listeners option
	 *
	 * @param listener Listeners
	 */
	public void setOnUploadListener(final DPResponse.OnUploadListener listener) {
		// Wrapped into the login listener slot, so a later setOnLoginListener replaces it.
		setOnLoginListener(new DPResponse.OnLoginListener() {
			public void onLoginResult(DPResponse response) {
				listener.onUploadResult(response);
			}
		});
	}

	@Override
	protected byte[] createRequest() throws IOException {
		// file: URLs go through URI, so "%20" becomes a space; anything else is used as a plain
		// path.
		File file = fileUrl.startsWith("file:") ? new File(URI.create(fileUrl)) : new File(fileUrl);
		IppRequest request = new IppRequest(fileName);
		// The whole file is read into memory; a missing file makes doInBackground return null.
		request.dataOfPrintJob = Files.readAllBytes(file.toPath());
		request.isDuplex = isDuplex;
		// The request takes black-and-white, the inverse of isColor.
		request.black_white = !isColor;
		request.createIppRequest();
		return request.getBytes();
	}

	public void setCancelUpload(){
		setCancelLogin();
	}
}
