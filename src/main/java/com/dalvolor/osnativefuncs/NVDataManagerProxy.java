/*
 * Cordova plugin that exposes NVDataManager to JavaScript. pluginInitialize sets up the store with
 * the application context. execute maps four action names to store calls, reading the key from
 * args[0] and the value or default from args[1]. Each call replies once, synchronously, on the
 * callback context.
 */
package com.dalvolor.osnativefuncs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NVDataManagerProxy extends CordovaPlugin {
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// The application context avoids holding the activity in a static field.
		NVDataManager.initialize(cordova.getActivity().getApplicationContext());
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		// A missing or wrongly typed argument makes the JSONArray getter throw JSONException out
		// of execute.
		if(action.equals("getString")){
			getString(args.getString(0), args.getString(1), callbackContext);
		}
		else if(action.equals("putString")) {
			putString(args.getString(0), args.getString(1), callbackContext);
		}
		else if(action.equals("getInt")){
			getInt(args.getString(0), args.getInt(1), callbackContext);
		}
		else if(action.equals("putInt")) {
			putInt(args.getString(0), args.getInt(1), callbackContext);
		}
		else {
			// Returning false tells Cordova that the action name was not handled.
			ret = false;
		}
		return ret;
	}
	
	private void getString(final String key, final String defaultValue, final CallbackContext callbackContext) {
		final String value = NVDataManager.getString(key, defaultValue);
		callbackContext.success(value);
	}
	
	private void putString(final String key, final String value, final CallbackContext callbackContext) {
		final boolean ret = NVDataManager.putString(key, value);
		// The boolean commit result is sent as the number 1 or 0.
		callbackContext.success(ret ? 1 : 0);
	}

	private void getInt(final String key, final int defaultValue, final CallbackContext callbackContext) {
		final int value = NVDataManager.getInt(key, defaultValue);
		callbackContext.success(value);
	}
	
	private void putInt(final String key, final int value, final CallbackContext callbackContext) {
		final boolean ret = NVDataManager.putInt(key, value);
		callbackContext.success(ret ? 1 : 0);
	}
}
