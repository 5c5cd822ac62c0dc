/*
 * Holds the result of one request: the body or exception text, and a code that is either an HTTP
 * status or a DPCommon ERR value. The nested listener interfaces deliver it to callers.
 */
package com.dalvolor.paragonserver.paragonserver;

/**
 * Data Delivery Response of Response
 */

public class DPResponse {
    String response;
    /**
     * The plugin compares this with DPCommon.SUCCESS to choose success or error.
     */
    int responseCode;

	public void DPResponse(String response,int responseCode) {
        this.responseCode = responseCode;
        this.response = response;
	}

	public interface OnDiscoverListener {
		void onDiscoverResult(DPResponse response);
	}

    public interface OnLoginListener {
        void onLoginResult(DPResponse response);
    }

	public interface OnUploadListener {
		void onUploadResult(DPResponse response);
	}

    public void setResponse(String response){
        this.response = response;
    }

    public void setResponseCode(int responseCode){
        this.responseCode = responseCode;
    }

    public String getResponse(){
        return this.response;
    }

    public int getResponseCode(){
        return this.responseCode;
    }
}
