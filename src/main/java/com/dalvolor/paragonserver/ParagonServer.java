/*
 * Cordova plugin entry point that maps JavaScript action names to DPManager calls and turns the
 * results into plugin callbacks. Discover, login and upload each start a new thread that calls
 * DPManager with a listener. The listener reports success with the response code when it equals
 * DPCommon.SUCCESS, and error otherwise. Cancel, preference and server-information actions run on
 * the calling thread. The plugin keeps no state of its own; cancellation works through the tasks
 * DPManager holds in static fields.
 */
package com.dalvolor.paragonserver;

import com.dalvolor.paragonserver.paragonserver.DPCommon;
import com.dalvolor.paragonserver.paragonserver.DPManager;
import com.dalvolor.paragonserver.paragonserver.DPResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParagonServer extends CordovaPlugin {

    /**
     * Returns true for every recognized action, including those that send no callback, and false
     * for an unknown name. Missing or mistyped entries in args make the getters throw
     * JSONException, which leaves execute before any work starts.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,final CallbackContext callbackContext) throws JSONException {
        if (action.equals("discover")) {
            String url = args.getString(0);
            discover(url, callbackContext);
            return true;
        } else if (action.equals("login")) {
            String url = args.getString(0);
            String userpass = args.getString(1);
            login(url, userpass, callbackContext);
            return true;
        }else if (action.equals("upload")) {
            // Upload expects six entries in this order: server URL, credentials, file name, file
            // URL, color flag, duplex flag.
            String url = args.getString(0);
            String userpass = args.getString(1);
            String fileName = args.getString(2);
            String fileUrl = args.getString(3);
            boolean isColor = args.getBoolean(4);
            boolean isDuplex = args.getBoolean(5);
            upload(url, userpass, fileName, fileUrl,isColor,isDuplex, callbackContext);
            return true;
        }  else if (action.equals("cancelDiscover")) {
            // DPManager flags the running task and drops its reference to it; no callback is sent
            // for the cancel itself.
            DPManager.cancelDiscover();
        } else if (action.equals("cancelLogin")) {
            DPManager.cancelLogin();
        } else if (action.equals("cancelUpload")) {
            DPManager.cancelUpload();
        } else if (action.equals("getUseParagon")) {
            // The stored flag defaults to false when never set and is reported as 1 or 0.
            boolean result = DPManager.getUseParagon(cordova.getActivity());
            if(result)
                callbackContext.success(1);
            else
                callbackContext.success(0);
        } else if (action.equals("setUseParagon")) {
            boolean useParagon = args.getBoolean(0);
            // Saved with apply() and any exception ignored, so no callback follows.
            DPManager.setUseParagon(useParagon,cordova.getActivity());
        } else if (action.equals("getParagonInformation")) {
            getParagonInformation(callbackContext);
        } else if (action.equals("setParagonInformation")) {
            JSONObject userData = args.getJSONObject(0);
            setParagonInformation(userData, callbackContext);
        } else {
            return false;
        }
        return true;
    }

    private void discover(final String url, final CallbackContext callbackContext){
        // The worker thread only starts the request: DPManager.discover hands the work to
        // HttpDiscoverTask's executor and returns, and the listener later runs on the main looper.
        new Thread(new Runnable() {
            public void run() {
                DPManager.discover(url, new DPResponse.OnDiscoverListener() {
                    public void onDiscoverResult(DPResponse response) {
                        if (response != null) {
                            // Only HTTP 200 counts as success; other HTTP statuses and DPCommon
                            // ERR codes go to error with that code. A null response, which
                            // HttpDiscoverTask yields when SSL setup fails, maps to error code 2.
                            if(response.getResponseCode() == DPCommon.SUCCESS)
                                callbackContext.success(response.getResponseCode());
                            else
                                callbackContext.error(response.getResponseCode());
                        } else {
                            callbackContext.error(2);
                        }
                    }
                });
                // Sets the interrupt flag on this worker thread just before run returns.
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void login(final String url,final String userpass,final CallbackContext callbackContext){
        new Thread(new Runnable() {
            public void run() {
                DPManager.login(url, userpass, new DPResponse.OnLoginListener() {
                    public void onLoginResult(DPResponse response) {
                        if (callbackContext != null) {
                            if (response != null) {
                                // Same mapping as discover: 200 goes to success, and any other
                                // code or a null response goes to error.
                                if(response.getResponseCode() == DPCommon.SUCCESS)
                                    callbackContext.success(response.getResponseCode());
                                else
                                    callbackContext.error(response.getResponseCode());
                            } else {
                                callbackContext.error(2);
                            }
                        }
                    }
                });
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * isColor and isDuplex arrive here as Booleans autoboxed from the primitive values read in
     * execute.
     */
    private void upload(final String url,final String userpass,final String fileName,final String fileUrl,final Boolean isColor,final Boolean isDuplex,final CallbackContext callbackContext) {
        new Thread(new Runnable() {
            public void run() {
                DPManager.upload(url, userpass, fileName, fileUrl,isColor,isDuplex, new DPResponse.OnUploadListener() {
                    public void onUploadResult(DPResponse response) {
                        if (callbackContext != null) {
                            if (response != null) {
                                if(response.getResponseCode() == DPCommon.SUCCESS)
                                    callbackContext.success(response.getResponseCode());
                                else
                                    callbackContext.error(response.getResponseCode());
                            } else {
                                callbackContext.error(2);
                            }
                        }
                    }
                });
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void getParagonInformation(CallbackContext callbackContext){
        String result = DPManager.getServerInformation(cordova.getActivity());
        // getServerInformation returns Gson JSON of the four stored fields, each defaulting to an
        // empty string, or the empty literal when an exception occurs; the result is routed by
        // comparing it against that literal.
        if(result != ""){
            callbackContext.success(result);
        }else{
            callbackContext.error(result);
        }
    }

    private void setParagonInformation(JSONObject userData,CallbackContext callbackContext){
        // False when the JSON cannot be mapped onto the server object or saving throws; the reply
        // is 1 or 0.
        boolean result = DPManager.setServerInformation(userData,cordova.getActivity());
        if(result){
            callbackContext.success(1);
        }else{
            callbackContext.error(0);
        }
    }
}
