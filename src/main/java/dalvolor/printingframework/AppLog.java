/*
 * Static logging helper that writes every message to the Android log under one fixed tag.
 * initialize sets the global switch from whether the app is built debuggable; until then the
 * switch starts on. Each level method logs only when both the global switch and its own constant
 * switch are on. It then reads the caller's method name and line from the current stack and puts
 * them in front of the message. error skips both checks, and start and end write entry and exit
 * markers at debug level.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppLog {
    /**
     * Global switch read by every level method except error; it stays true until initialize or
     * setLogEnable changes it.
     */
    private static boolean sIsLogEnable = true;

    //------------------------
    // ログレベル
    //------------------------
    // TRACE ログ
    private static final boolean sIsTraceLog = false;
    // DEBUG ログ
    private static final boolean sIsDebugLog = false;
    // INFO ログ
    private static final boolean sIsInfoLog = false;
    // WARNING ログ
    private static final boolean sIsWarnLog = false;
    // ERROR ログ
    private static final boolean sIsErrorLog = true;
    // VERBOSE ログ
    private static final boolean sIsVerboseLog = false;
    // ログのタグ
    private static final String TAG = "KMPrintService";
    // トレースログのタグ
    private static final String START_LOG = ">>>>>";
    private static final String END_LOG = "<<<<<";
    //-------------------------------------------------------------------------------------------------------
    // アプリ情報更新
    //-------------------------------------------------------------------------------------------------------
    public static void initialize(Context context) {
        // Logging follows the debuggable flag, so a release build turns every gated level off.
        setLogEnable(isDebuggable(context));
        // The version lines go through Log.e directly, so they are written whatever the switch was
        // just set to.
        Log.e(TAG, "App Version Code is " + getVersionCode(context));
        Log.e(TAG, "App Version Name is " + getVersionName(context));
    }

    public static void setLogEnable(boolean enable) {
        sIsLogEnable = enable;
    }

    public static boolean IsLogEnable() {
        return sIsLogEnable;
    }

    private static boolean isDebuggable(Context context) {
        ApplicationInfo appInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            // A package that cannot be looked up counts as not debuggable, which disables logging.
            return false;
        }
        // Bit test: true only when FLAG_DEBUGGABLE is set in the application flags.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static int getVersionCode(Context context) {
        // Stays -1 when the package lookup fails.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing.
        }
        return versionCode;
    }

    private static String getVersionName(Context context) {
        // Stays empty when the package lookup fails.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing.
        }
        return versionName;
    }

    private static String makeLogText(String className, String methodName, int lineNumber, String message) {
        StringBuffer buf = new StringBuffer("[");
        buf.append(className).append(".").append(methodName).append("()]").append("[line:" + lineNumber + "]").append(message);
        return buf.toString();
    }

    //-------------------------------------------------------------------------------------------------------
    // アプリ情報、ログ関連
    //-------------------------------------------------------------------------------------------------------
    public static void verbose(String className, String message) {
        // Verbose output needs both the global switch and sIsVerboseLog; with that constant false
        // this returns at once.
        if (!IsLogEnable() || !sIsVerboseLog)
            return;

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the frame of the code that called this method, past the frames of
        // the stack capture and of this logger; calling it through another helper would shift the
        // reported method and line.
        StackTraceElement callMethod = elements[3];
        Log.v(TAG, makeLogText(className, callMethod.getMethodName(), callMethod.getLineNumber(), message));
    }

    public static void debug(String className, String message) {
        if (!IsLogEnable() || !sIsDebugLog)
            return;

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement callMethod = elements[3];
        Log.d(TAG, makeLogText(className, callMethod.getMethodName(), callMethod.getLineNumber(), message));
    }

    public static void info(String className, String message) {
        if (!IsLogEnable() || !sIsInfoLog)
            return;

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement callMethod = elements[3];
        Log.i(TAG, makeLogText(className, callMethod.getMethodName(), callMethod.getLineNumber(), message));
    }

    public static void warn(String className, String message) {
        if (!IsLogEnable() || !sIsWarnLog)
            return;

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement callMethod = elements[3];
        Log.w(TAG, makeLogText(className, callMethod.getMethodName(), callMethod.getLineNumber(), message));
    }

    public static void error(String className, String message) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // No switch is checked here, so errors are logged even when logging is disabled.
        StackTraceElement callMethod = elements[3];
        Log.e(TAG, makeLogText(className, callMethod.getMethodName(), callMethod.getLineNumber(), message));
    }

    public static void start(String className) {
        if (!IsLogEnable() || !sIsTraceLog)
            return;

        // For a call from method run with className Foo, the line reads >>>>>Foo.run.
        String message = START_LOG + className + ".";
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        message += elements[3].getMethodName();
        Log.d(TAG, message);
    }

    public static void end(String className) {
        if (!IsLogEnable() || !sIsTraceLog)
            return;

        // Pairs with start through the <<<<< marker, so the entry and exit of one method can be
        // matched in the log.
        String message = END_LOG + className + ".";
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        message += elements[3].getMethodName();
        Log.d(TAG, message);
    }
}
