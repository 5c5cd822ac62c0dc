package com.dalvolor.mfp;

import android.content.Context;

/**
 * Holds the application context for the native MFP engine, and the folder where the engine keeps
 * its files (settings, registered devices, spooled jobs).
 */
public class KmResourceReaderForAnd {

    /**
     * Static, so one context serves the whole process, and the last setContext call wins.
     */
    private static Context sContext = null;

    /**
     * Until this is called, getDbPath returns an empty path.
     */
    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The app's private files folder, or "" before a context is set.
     */
    public static String getDbPath() {
        return sContext != null ? sContext.getFilesDir().getAbsolutePath() : "";
    }
}
