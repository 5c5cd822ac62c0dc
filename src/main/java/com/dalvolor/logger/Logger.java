/*
 * Wraps two native functions from the LoggerLibrary library, which is loaded when the class
 * initializes; the instance methods and the static error helper only forward to them.
 */
package com.dalvolor.logger;

public class Logger {
    public Logger() {
    }

    public String initialize_(String initialTag) {
        return initialize(initialTag);
    }

    public void write_(String text) {
        write(text);
    }

    public static void logErrorMessage(String text) {
        write(text);
    }

    private static native String initialize(String initialTag);

    private static native void write(String text);

    static {
        System.loadLibrary("LoggerLibrary");
    }
}
