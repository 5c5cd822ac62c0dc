/*
 * Bridges JavaScript calls from a Cordova app to a WifiManager instance, turning each action name
 * into a call and each outcome into a small JSON object with an errorCode field. The "initialize"
 * action must run first: it creates the WifiManager and registers the listener, and until then
 * every other action except installProfile answers with failure at once. Enabling Wi-Fi and
 * changing the connection are asynchronous: their callback contexts are stored and later answered
 * by the listener, which may first send a kept-alive progress result before the final one. The
 * remaining actions answer synchronously.
 */
package com.dalvolor.wifimanager;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WifiManagerProxy extends CordovaPlugin {

    // Constants for error code
    private static final int SUCCESS_ERROR_CODE = 0;
    private static final int UNKNOWN_ERROR_CODE = -2;

    private WifiManager mWifiManager = null;
    /**
     * Pending callbacks for the two asynchronous actions; each is set when its action starts and
     * cleared by the listener after the final result, so while one is null any listener
     * notification for it is dropped.
     */
    private CallbackContext mCallbackForEnableWifi = null;
    private CallbackContext mCallbackForChangeConnection = null;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Action names are matched case-sensitively, so "disableWiFi" must arrive with exactly
        // that casing; returning false tells the Cordova bridge the action was not recognized.
        boolean actionValid = true;

        if (action.equals("initialize")) {
            initialize(callbackContext);
        } else if (action.equals("enableWifi")) {
            enableWifi(callbackContext);
        } else if (action.equals("disableWiFi")) {
            disableWiFi(callbackContext);
        } else if (action.equals("changeConnection")) {
            // Reads three positional strings (ssid, password, security); a shorter array makes
            // getString throw JSONException out of execute.
            changeConnection(data.getString(0), data.getString(1), data.getString(2), callbackContext);
        } else if (action.equals("cancelChangeConnection")) {
            cancelChangeConnection(callbackContext);
        } else if (action.equals("restoreConnection")) {
            restoreConnection(callbackContext);
        } else if (action.equals("installProfile")) {
            installProfile(data.getString(0), data.getString(1), data.getString(2), callbackContext);
        } else if (action.equals("getConnectionSsid")) {
            getConnectionSsid(callbackContext);
        } else {
            actionValid = false;
        }

        return actionValid;
    }

    private WifiManager.WifiManagerListener mWifiManListener = new WifiManager.WifiManagerListener() {
        @Override
        public void notifyResultEnableWifi(WifiManager.EnableWiFiResult enableWiFiResult) {
            if (mCallbackForEnableWifi != null) {
                // START_WIFI_ENABLE is an intermediate state: keepCallback leaves the JavaScript
                // callback open so the final result can still be delivered through the same
                // context.
                if (enableWiFiResult == WifiManager.EnableWiFiResult.START_WIFI_ENABLE) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK,
                            getSimpleResultJson(enableWiFiResult.getValue()));
                    result.setKeepCallback(true);
                    mCallbackForEnableWifi.sendPluginResult(result);
                } else {
                    // Any other value counts as final: success closes the callback, and clearing
                    // the field makes later notifications be ignored.
                    mCallbackForEnableWifi.success(getSimpleResultJson(enableWiFiResult.getValue()));
                    mCallbackForEnableWifi = null;
                }
            }
        }

        @Override
        public void notifyResultChangeConnection(WifiManager.ChangeConnectionResult changeConnectionResult) {
            if (mCallbackForChangeConnection != null) {
                if (changeConnectionResult == WifiManager.ChangeConnectionResult.START_CHANGE_WIFI) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK,
                            getSimpleResultJson(changeConnectionResult.getValue()));
                    result.setKeepCallback(true);
                    mCallbackForChangeConnection.sendPluginResult(result);
                } else {
                    mCallbackForChangeConnection.success(getSimpleResultJson(changeConnectionResult.getValue()));
                    mCallbackForChangeConnection = null;
                }
            }
        }
    };

    private void initialize(CallbackContext callbackContext) {
        // Calling initialize again replaces the manager with a new one bound to the current
        // activity and attaches the same listener to it.
        mWifiManager = new WifiManager(cordova.getActivity());
        mWifiManager.setListener(mWifiManListener);
        callbackContext.success(getSimpleResultJsonByBool(true));
    }

    private void enableWifi(CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success(getSimpleResultJsonByBool(false));
        } else {
            // The context is stored before enableWifi is called so a notification raised during
            // the call can still reach it; a second request before the first finishes replaces the
            // stored context.
            mCallbackForEnableWifi = callbackContext;
            mWifiManager.enableWifi();
        }
    }

    private void disableWiFi(CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success(getSimpleResultJsonByBool(false));
        } else {
            boolean result = mWifiManager.disableWiFi();
            callbackContext.success(getSimpleResultJsonByBool(result));
        }
    }

    private void changeConnection(String ssid, String password, String security, CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success(getSimpleResultJsonByBool(false));
        } else {
            // Same pattern as enableWifi: stored first, then answered by
            // notifyResultChangeConnection.
            mCallbackForChangeConnection = callbackContext;
            mWifiManager.changeConnection(ssid, password, security);
        }
    }

    private void cancelChangeConnection(CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success(getSimpleResultJsonByBool(false));
        } else {
            mWifiManager.cancelChangeConnection();
            // Reports success as soon as cancellation has been requested, without waiting for any
            // result.
            callbackContext.success(getSimpleResultJsonByBool(true));
        }
    }

    private void restoreConnection(CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success(getSimpleResultJsonByBool(false));
        } else {
            boolean result = mWifiManager.restoreConnection();
            callbackContext.success(getSimpleResultJsonByBool(result));
        }
    }

    private void installProfile(String profile, String username, String password,
                                CallbackContext callbackContext) {
        boolean result = false;

        // Not implemented on Android; always reports failure

        callbackContext.success(getSimpleResultJsonByBool(result));
    }

    private void getConnectionSsid(CallbackContext callbackContext) {
        if (mWifiManager == null) {
            callbackContext.success("");
        } else {
            callbackContext.success(mWifiManager.getConnectionSsid());
        }
    }

    private String getSimpleResultJson(int errorCode) {
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; for example -2
        // becomes {"errorCode": -2}.
        return String.format(Locale.ENGLISH, "{\"errorCode\": %d}", errorCode);
    }

    private String getSimpleResultJsonByBool(boolean isSuccess) {
        return getSimpleResultJson(isSuccess ? SUCCESS_ERROR_CODE : UNKNOWN_ERROR_CODE);
    }
}
