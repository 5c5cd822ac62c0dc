/*
 * Cordova plugin with one action, initialize. It passes the first argument to a new PluginCommons
 * and sends the native string result back through success. Any other action returns false, so
 * Cordova treats it as not handled.
 */
package com.dalvolor.plugincommons;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginCommonsProxy extends CordovaPlugin {

    PluginCommons mPluginCommons = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("initialize")) {
            String config = args.getString(0);
            this.initialize(config, callbackContext);
            return true;
        }
        return false;
    }

    public void initialize(String config, CallbackContext callbackContext) {
        mPluginCommons = new PluginCommons();
        callbackContext.success(mPluginCommons.initialize_(config));
    }

}
