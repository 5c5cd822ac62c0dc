/*
 * Runs image conversions for Cordova on a background thread and replies on the main thread.
 * execute copies the JSON arguments into a FileConvertTask. Its doInBackground calls the native
 * FileConverter, in some cases after re-encoding the image with Android's Bitmap API. Its
 * onPostExecute then sends the resulting string with status OK. The CallbackContext is also handed
 * to most native calls as their listener object.
 */
package com.dalvolor.mfp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileConverterProxy extends CordovaPlugin {

    /**
     * Only the five listed actions return true. Arguments are read before the task starts, so a
     * missing argument throws JSONException out of execute and never reaches the task.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        if (action != null && callbackContext != null) {
            if (action.equals("jpeg2Pdf")) {
                String input = args.getString(0);
                String[] params = {input};
                FileConvertTask task = new FileConvertTask(action, callbackContext);
                task.execute(params);

                ret = true;
            } else if (action.equals("convertPng2Jpeg")) {
                String input = args.getString(0);
                String[] params = {input};
                FileConvertTask task = new FileConvertTask(action, callbackContext);
                task.execute(params);

                ret = true;
            } else if (action.equals("convertGif2Jpeg")) {
                String input = args.getString(0);
                String[] params = {input};
                FileConvertTask task = new FileConvertTask(action, callbackContext);
                task.execute(params);

                ret = true;
            } else if (action.equals("convertBmp2Jpeg")) {
                String input = args.getString(0);
                String[] params = {input};
                FileConvertTask task = new FileConvertTask(action, callbackContext);
                task.execute(params);

                ret = true;
            } else if (action.equals("convert2Jpeg")) {
                String input = args.getString(0);
                String output = args.getString(1);
                String[] params = {input, output};
                FileConvertTask task = new FileConvertTask(action, callbackContext);
                task.execute(params);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * One task per request: it holds the action and the caller's context, chooses the conversion
     * in doInBackground, and replies in onPostExecute.
     */
    public class FileConvertTask {
        private String m_action = "";
        private CallbackContext m_cbContext;

        public FileConvertTask(String action, CallbackContext callbackContext) {
            m_action = action;
            m_cbContext = callbackContext;
        }

        protected String doInBackground(String... inputArray) {
            String result = "";
            if (m_action.equals("jpeg2Pdf")) {
                String input = inputArray[0];
                FileConverter fc = new FileConverter();
                // The context goes to native code as its listener object, alongside the string
                // returned here.
                result = fc.jniJpeg2Pdf(input, m_cbContext);

            } else if (m_action.equals("convertPng2Jpeg")) {
                String input = inputArray[0];
                FileConverter fc = new FileConverter();
                result = fc.jniConvertPng2Jpeg(input, m_cbContext);

            } else if (m_action.equals("convertGif2Jpeg")) {
                String input = inputArray[0];
                FileConverter fc = new FileConverter();
                result = fc.jniConvertGif2Jpeg(input, m_cbContext);

            } else if (m_action.equals("convertBmp2Jpeg")) {
                String input = inputArray[0];
                FileConverter fc = new FileConverter();
                result = fc.jniConvertBmp2Jpeg(input, m_cbContext);

            } else if (m_action.equals("convert2Jpeg")) {
                String input = inputArray[0];
                String output = inputArray[1];
                // The extension is the text after the last dot; with no dot, lastIndexOf gives -1
                // and the whole path is used. Example: "/tmp/a.Png" gives "Png", which is
                // upper-cased and matches PNG.
                mFileExtension = input.substring(input.lastIndexOf(".") + 1);
                if (mFileExtension.toUpperCase().equals("PNG")) {
                    // The output argument is ignored here. The JPEG is written next to the input,
                    // so "a.png" becomes "a.png.jpeg", and the native step reads and writes that
                    // same file.
                    String jpegPath = input + ".jpeg";
                    try {
                        // decodeFile returns null for an undecodable file. The
                        // NullPointerException from compress is then caught below, and result
                        // stays empty.
                        Bitmap bitmap = BitmapFactory.decodeFile(input);
                        try (FileOutputStream fos = new FileOutputStream(new File(jpegPath))) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        FileConverter fc = new FileConverter();
                        result = fc.jniConvert2Jpeg(jpegPath, jpegPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mFileExtension.toUpperCase().equals("JPG") || mFileExtension.toUpperCase().equals("JPEG") ) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(input);
                        // The JPEG is re-encoded over itself at quality 100 before the native
                        // step. Here too the output argument is not used. A JPEG that does not
                        // decode is left as it is, and an empty string is sent.
                        if (bitmap == null) {
                            throw new IOException("cannot decode " + input);
                        }
                        try (FileOutputStream fos = new FileOutputStream(new File(input))) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        FileConverter fc = new FileConverter();
                        result = fc.jniConvert2Jpeg(input, input);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other extension goes straight to the native conversion with the caller's
                    // output path.
                    FileConverter fc = new FileConverter();
                    result = fc.jniConvert2Jpeg(input, output);
                }
                // Copies outputPath into a "url" key. If result is not JSON or lacks outputPath,
                // the JSONException is caught and result is sent unchanged, for example an empty
                // string after a failed decode.
                try {
                    JSONObject resultJson = new JSONObject(result);
                    resultJson.put("url", resultJson.getString("outputPath"));
                    result = resultJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Runs on the main thread, and the status is OK whatever the result holds.
         */
        protected void onPostExecute(String result) {
            if (m_cbContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                m_cbContext.sendPluginResult(pluginResult);
            }
        }

        private String mFileExtension = "";
        private Boolean isImage64bit = false;

        /**
         * Creates a new single-thread executor for each request. Calling shutdown after submitting
         * lets the queued job finish and then ends the thread. doInBackground runs on that thread,
         * and onPostExecute is posted to the main looper.
         */
        public void execute(String... params) {
            // Executors で別スレッドを作成
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // Handler で UI スレッド取得
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final String content = doInBackground(params);
                    // UI スレッド処理
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(content);
                        }
                    });
                }
            });
            executor.shutdown();
        }
    }
}
