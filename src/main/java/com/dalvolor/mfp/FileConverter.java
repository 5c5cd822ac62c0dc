/*
 * Loads the native MfpLibrary when the class is first used and exposes its conversion entry
 * points, each of which returns a string.
 */
package com.dalvolor.mfp;

public class FileConverter {

    private static final String TAG = "FileConverter";

    static {
        // Runs once per class load; if the library cannot be loaded, the class cannot be used.
        System.loadLibrary("MfpLibrary");
    }

    public FileConverter() {

    }

    public native String jniConvert2Jpeg(String inputFile, String outputFile);
    public native String jniJpeg2Pdf(String inputFile, Object listener);
    public native String jniConvertPng2Jpeg(String inputFile, Object listener);
    public native String jniConvertGif2Jpeg(String inputFile, Object listener);
    public native String jniConvertBmp2Jpeg(String inputFile, Object listener);

}
