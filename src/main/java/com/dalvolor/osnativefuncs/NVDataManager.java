/*
 * Static string and int store over one private SharedPreferences file, and it loads the native
 * library when the class is first used. initialize must be called with a non-null context first.
 * Until then, puts return false and gets return the caller's default.
 */
package com.dalvolor.osnativefuncs;

import android.content.Context;
import android.content.SharedPreferences;

public class NVDataManager {
    private static final String PREF_NAME = "kmmp_prefs";
    
    static {
        System.loadLibrary("OSNativeFuncsLibrary");
    }
    
	private static Context sAppContext = null;
	private static SharedPreferences sPrefs = null;

    public static void initialize(Context context) {
        // A null context keeps any earlier preferences object.
        sAppContext = context;
        if (sAppContext != null) {
            sPrefs = sAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

	public static boolean putString(String key, String value) {
		boolean ret = false;
		if (sPrefs != null) {
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putString(key, value);
			// commit writes synchronously and returns whether the value was persisted.
			ret = editor.commit();
		}
		return ret;
	}
	
    public static String getString(String key, String defaultValue) {
        String value = defaultValue;
        if (sPrefs != null) {
            value = sPrefs.getString(key, defaultValue);
        }
        return value;
    }

	public static boolean putInt(String key, int value) {
		boolean ret = false;
		if (sPrefs != null) {
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putInt(key, value);
			ret = editor.commit();
		}
		return ret;
	}
	
    public static int getInt(String key, int defaultValue) {
        int value = defaultValue;
        if (sPrefs != null) {
            value = sPrefs.getInt(key, defaultValue);
        }
        return value;
    }
}
