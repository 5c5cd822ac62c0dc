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
            String param1 = args.getString(0);
            initialize(param1, callbackContext);
            return true;
        }
        if (action.equals("write")) {
            String param1 = args.getString(0);
            write(param1);
            return true;
        }
        return false;
    }

    private void initialize(String param1, CallbackContext callbackContext) {
        mLogger = new Logger();
        callbackContext.success(mLogger.initialize_(param1));
    }

    private void write(String param1) {
        if (mLogger != null) {
            mLogger.write_(param1);
        }
    }
}
