/*
 * Bridges JavaScript plugin calls to an NfcManager. execute matches the action string against the
 * NfcUtil.NFC_ACTION names and hands the callback to one private handler, which replies with a
 * JSON string, mostly { "errorCode": n }. Whichever entry point runs first creates the manager
 * lazily, but initialize always replaces it and is the only place the listener is attached.
 * startNfcRead stores its callback and keeps it open so the listener can push later tag events
 * through it, and events raised before any read has started are dropped.
 */
package com.dalvolor.nfc;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *{Overview}
 *This Class is call from Java script.
 *
 *{Description}
 *Receives callback from javascript and execute corresponding function.
 */
public class NfcProxy extends CordovaPlugin {
    static int SUCCESS_ERROR_CODE = 0;
    static int UNKNOWN_ERROR_CODE = 1;
    /**
     * Value of the cardreaderAuthenticate argument that means "on"; any other int is treated as
     * off.
     */
    static int CARDREADER_STATUS_ON =  0;
    /**
     * Static, so it is shared by every plugin instance; in this class only startNfcRead writes it,
     * based on that call's result code.
     */
    static boolean mIsReadMode = NfcUtil.READ_MODE.STOPED;

    private static final String TAG = "NfcProxy";

    private NfcManager mNfcManager = null;
    /**
     * Callback of the most recent startNfcRead, replaced by each new start; it also decides
     * whether getAdditionalInfo may reach the manager.
     */
    private CallbackContext mStartNfcReadCallback = null;
    /**
     * Turns each manager event into a JSON object and pushes it to the stored read callback, so
     * one JavaScript callback receives many results.
     */
    private NfcManager.NfcManagerListener mNfcListener = new NfcManager.NfcManagerListener() {
        @Override
        public void callback(int errorCode, int action, String tagId, String decryptData) {
            // Events are not queued, so anything raised before startNfcRead has stored a callback
            // is lost.
            if(mStartNfcReadCallback == null){
                // No reader callback registered yet
                return;
            }

            PluginResult result = null;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put(NfcUtil.RESULT_JTAG.ERROR_CODE, errorCode);
                // -1 means "no action" and the key is left out; e.g. callback(0, -1, "04A1", null)
                // sends only errorCode 0 and tagId "04A1".
                if(action != -1) {
                    jsonObj.put(NfcUtil.RESULT_JTAG.TAG_TYPE, action);
                }
                if(tagId != null && !tagId.isEmpty()) {
                    jsonObj.put(NfcUtil.RESULT_JTAG.TAG_ID, tagId);
                }
                if(decryptData != null && !decryptData.isEmpty()) {
                    jsonObj.put(NfcUtil.RESULT_JTAG.DATA, decryptData);
                }

                result = new PluginResult(PluginResult.Status.OK, jsonObj.toString());
            } catch (JSONException e) {
                // If building the JSON fails, a fixed error code 1 is sent with ERROR status.
                result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
            }
            // Without keepCallback, Cordova would release the JavaScript callback after this
            // result, and later events would have nowhere to go.
            result.setKeepCallback(true);
            mStartNfcReadCallback.sendPluginResult(result);
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Creates a manager without a listener if none exists yet, so the intent is still handed
        // over.
        if (mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        mNfcManager.onNewIntent(intent);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false for a null action or callback or an unrecognised action; Cordova then
        // reports an invalid action to JavaScript.
        boolean ret = false;
        if (action == null || callbackContext == null){
            return ret;
        }

        if (action.equals(NfcUtil.NFC_ACTION.INITIALIZE)) {
            ret = initialize(callbackContext);
        } else if (action.equals(NfcUtil.NFC_ACTION.GET_NFC_STATE)) {
            ret = getNfcState(callbackContext);
        } else if (action.equals(NfcUtil.NFC_ACTION.START_NFC_READ)) {
            ret = startNfcRead(callbackContext);
        } else if ( action.equals(NfcUtil.NFC_ACTION.GET_ADDITIONAL_INFO)) {
            ret = getAdditionalInfo(callbackContext);
        } else if (action.equals(NfcUtil.NFC_ACTION.SEND_AUTHENTICATE_DATA)) {
            // getString(0) throws JSONException when no argument was passed, and the exception
            // leaves execute.
            ret = sendAuthenticateData(callbackContext, args.getString(0));
        } else if (action.equals(NfcUtil.NFC_ACTION.STOP_NFC_READ)) {
            ret = stopNfcRead(callbackContext);
        } else if (action.equals(NfcUtil.NFC_ACTION.CARDREADER_AUTHENTICATE)) {
            // The first argument must be an int or convertible to one, otherwise JSONException
            // propagates.
            ret = cardreaderAuthenticate(callbackContext, args.getInt(0));
        } else if (action.equals(NfcUtil.NFC_ACTION.CANCEL)) {
            ret = cancel(callbackContext);
        } else if (action.equals(NfcUtil.NFC_ACTION.CHECK_NFC_READ)) {
            ret = checkNfcRead(callbackContext);
        }

        return ret;
    }

    /**
     * Initialize NFC and set event callback
     * @param callbackContext
     * @return
     */
    private boolean initialize(CallbackContext callbackContext) {
        // Always builds a fresh manager, dropping any earlier one and its state, and attaches the
        // listener only here.
        mNfcManager = new NfcManager();
        mNfcManager.setListener(mNfcListener);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(SUCCESS_ERROR_CODE)));
        return true;
    }

    /**
     * Get state of device
     * @param callbackContext
     * @return
     */
    private boolean getNfcState(CallbackContext callbackContext) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        int state = mNfcManager.getNfcState(cordova.getActivity().getApplicationContext());
        PluginResult result = null;
        JSONObject jsonObj = new JSONObject();
        try {
            // The error code is GET_NFC_STATE_RESULT.SUCCESS_GET_STATE, whatever state is returned.
            jsonObj.put(NfcUtil.RESULT_JTAG.ERROR_CODE, NfcUtil.GET_NFC_STATE_RESULT.SUCCESS_GET_STATE);
            jsonObj.put(NfcUtil.RESULT_JTAG.STATE, state);
            result = new PluginResult(PluginResult.Status.OK, jsonObj.toString());
        } catch (JSONException e) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
        }
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Start of NFC reading
     * @param callbackContext
     * @return
     */
    private boolean startNfcRead(CallbackContext callbackContext) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        // The callback is stored before the read starts, so events raised while startNfcRead runs
        // can already reach JavaScript.
        mStartNfcReadCallback = callbackContext;
        int ret = mNfcManager.startNfcRead(cordova.getActivity());
        // Only SUCCESS_READ_START (1) marks read mode as started; e.g. ERROR_READ_START (-1)
        // leaves it STOPED.
        if(ret == NfcUtil.START_NFC_READ_RESULT.SUCCESS_READ_START) {
            NfcProxy.mIsReadMode = NfcUtil.READ_MODE.STARTED;
        } else {
            NfcProxy.mIsReadMode = NfcUtil.READ_MODE.STOPED;
        }
        PluginResult result = null;
        JSONObject jsonObj = new JSONObject();
        try {
            // The raw result code is sent with OK status even on failure, so JavaScript must
            // inspect errorCode.
            jsonObj.put(NfcUtil.RESULT_JTAG.ERROR_CODE, ret);
            result = new PluginResult(PluginResult.Status.OK, jsonObj.toString());
        } catch (JSONException e) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(UNKNOWN_ERROR_CODE));
        }
        // This first reply goes through the same kept-open callback that later listener events
        // use.
        result.setKeepCallback(true);
        mStartNfcReadCallback.sendPluginResult(result);
        return true;
    }

    /**
     * Get additional information of MFP
     * @param callbackContext
     * @return
     */
    private boolean getAdditionalInfo(CallbackContext callbackContext) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        PluginResult result = null;
        // Without a started read, the reply is ERROR with -1001 and the manager is not called.
        if(mStartNfcReadCallback == null) {
            result = new PluginResult(PluginResult.Status.ERROR, simpleErrorCodeToJson(NfcUtil.START_NFC_READ_RESULT.ERROR_UNKNOWN));
        } else {
            int ret = mNfcManager.getAdditionalInfo();
            result = new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(ret));
        }
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Send user and password to MFP.
     * @param callbackContext
     * @param data
     */
    private boolean sendAuthenticateData(CallbackContext callbackContext, String data) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        // The data string is passed to the manager exactly as JavaScript sent it, and the
        // manager's code is returned with OK status.
        int ret = mNfcManager.sendAuthenticateData(data);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(ret)));
        return true;
    }

    /**
     * Finish NFC read mode
     * @param callbackContext
     * @return
     */
    private boolean stopNfcRead(CallbackContext callbackContext) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        // The manager's return code is sent as errorCode with OK status; read mode and the stored
        // callback are left unchanged.
        int ret = mNfcManager.stopNfcRead(cordova.getActivity());
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(ret)));
        return true;
    }

    /**
     * Setting of cardreader authentication
     *
     * @param callbackContext
     * @param isAuth
     * @return
     */
    private boolean cardreaderAuthenticate(CallbackContext callbackContext, int isAuth) {
        int ret;
        // No NFC work happens here: isAuth 0 replies 1 (SUCCESS_SETTING_ON), any other value, e.g.
        // 5, replies 2.
        if(isAuth == CARDREADER_STATUS_ON) {
            ret = NfcUtil.CARDREADER_AUTH_RESULT.SUCCESS_SETTING_ON;
        } else {
            ret = NfcUtil.CARDREADER_AUTH_RESULT.SUCCESS_SETTING_OFF;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(ret)));
        return true;
    }

    /**
     * Clear struct for NFC process
     * @param callbackContext
     * @return
     */
    private boolean cancel(CallbackContext callbackContext) {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        // The reply is always error code 0, whatever the manager did.
        mNfcManager.cancel();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, simpleErrorCodeToJson(SUCCESS_ERROR_CODE)));
        return true;
    }

    /**
     * Check whether there is unprocessed NDEF.
     *
     * @param callbackContext    Callback
     * @return result
     */
    private boolean checkNfcRead(CallbackContext callbackContext) {

        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        PluginResult result;
        String json = "";
        // Must run before the check so tag data carried in the activity's intent is already in the
        // manager.
        setExtraNfcData();
                boolean isOtherNfcRead = mNfcManager.checkOtherNfcRead();
                if (isOtherNfcRead) {
                    // The reply is built by hand as a string rather than through JSONObject.
                    json = "{ \"isReadDataExisting\":true}";
                } else {
                    json = "{ \"isReadDataExisting\":false}";
                }
        result = new PluginResult(PluginResult.Status.OK, json);

        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Return error code only.
     *
     * @param err Error code.
     * @return Json String
     */
    private String simpleErrorCodeToJson(int err) {
        // Built by concatenation; e.g. err -1001 gives { "errorCode": -1001 }.
        return "{ \"errorCode\": " + Integer.toString(err) + " }";
    }

    /**
     * Receive data from another activity
     */
    public void setExtraNfcData() {
        if(mNfcManager == null) {
            mNfcManager = new NfcManager();
        }
        Intent intent = cordova.getActivity().getIntent();
        if( intent != null ) {
            // A missing analyze-result extra defaults to RESULT_NO_DATA (1).
            mNfcManager.setExtraData(intent.getParcelableExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG),
                    intent.getStringExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_ID),
                    intent.getStringExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_DEC_DATA),
                    intent.getIntExtra(NfcUtil.JSON_KEY_WEB_NFC_ANALYZE_RESULT, NfcUtil.READ_RESULT.RESULT_NO_DATA));
            // Removing the extras keeps a later checkNfcRead from handing the same tag data over
            // again.
            intent.removeExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG);
            intent.removeExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_ID);
            intent.removeExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_DEC_DATA);
            intent.removeExtra(NfcUtil.JSON_KEY_WEB_NFC_ANALYZE_RESULT);
        }
    }
}
