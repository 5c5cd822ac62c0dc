/*
 * Exposes the native logger to Cordova: the "initialize" action creates a Logger and returns its
 * native result through the callback, and "write" forwards text to that logger.
 */
package com.dalvolor.logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LoggerProxy extends CordovaPlugin {

    Logger mLogger = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("initialize")) {
            String tag = args.getString(0);
            initialize(tag, callbackContext);
            return true;
        }
        if (action.equals("write")) {
            String text = args.getString(0);
            write(text);
            return true;
        }
        // Any other action returns false, which Cordova reports as an unknown action.
        return false;
    }

    private void initialize(String tag, CallbackContext callbackContext) {
        mLogger = new Logger();
        callbackContext.success(mLogger.initialize_(tag));
    }

    private void write(String text) {
        // Text written before any initialize is dropped, and write sends no reply either way.
        if (mLogger != null) {
            mLogger.write_(text);
        }
    }
}
