package com.dalvolor.paragonserver.paragonserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * Keeps one task per kind in a static field. Starting a new task replaces the reference, so cancel
 * only reaches the most recent one.
 */
public class DPManager {
    private static HttpDiscoverTask discoverTask;
    private static HttpLoginTask loginTask;
    private static HttpUploadTask uploadTask;
    public static final String USE_PARAGON = "USE_PARAGON";
    public static final String PREFS_NAME = "KMMP_ParagonServer";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String SERVER_IP = "SERVER_IP";
    public static final String USER_NAME = "USER_NAME";
    public static final String PASSWORD = "PASSWORD";

    /**
     * Discover Info
     *
     * @param url    URL to send this request to.
     * @param callback Callback function.
     */
    public static void discover(String url, DPResponse.OnDiscoverListener callback) {
        // The url is given both to the constructor and to execute. The request uses the one passed
        // to execute.
        discoverTask = new HttpDiscoverTask(url);
        discoverTask.setOnDiscoverListener(callback);
        discoverTask.execute(url);
    }

    /**
     * Cancel Discover Info
     *
     */
    public static void cancelDiscover() {
        if (discoverTask != null) {
            discoverTask.setCancelDiscover();
            discoverTask = null;
        }
    }

    /**
     * Login
     *
     * @param url    URL to send this request to.
     * @param userpass    Authorization to send this request to.
     * @param callback Callback function.
     */
    public static void login(String url,String userpass, DPResponse.OnLoginListener callback) {
        loginTask = new HttpLoginTask(url,userpass);
        loginTask.setOnLoginListener(callback);
        loginTask.execute(url);
    }

    /**
     * Cancel Login
     *
     */
    public static void cancelLogin() {
        if (loginTask != null) {
            loginTask.setCancelLogin();
            loginTask = null;
        }
    }

    /**
     * Upload
     *
     * @param url    URL to send this request to.
     * @param userpass    Authorization to send this request to.
     * @param fileName    Name of the file uploaded.
     * @param fileUrl    File Url to send this request to.
     * @param callback Callback function.
     */
    public static DPResponse upload(String url,String userpass,String fileName,String fileUrl,Boolean isColor,Boolean isDuplex, DPResponse.OnUploadListener callback) {
        // Errors while starting the upload are only printed. This method always returns null, and
        // the result arrives through the callback.
        uploadTask = new HttpUploadTask(url,userpass,fileName,fileUrl,isColor,isDuplex);
        try{
            uploadTask.setOnUploadListener(callback);
            uploadTask.execute(url);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Cancel Upload
     */
    public static void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.setCancelUpload();
            uploadTask = null;
        }
    }

    /**
     * Set USE_PARAGON
     *
     * @param use    true if Paragon is used
     * @param context    Context
     */
    public static void setUseParagon(boolean use,Context context) {
        try{
            // The application context is used so the preferences file is not tied to the lifetime
            // of the calling Activity.
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(USE_PARAGON,use);
            // apply() writes to disk in the background, so a failed write is not reported here.
            editor.apply();
        }catch (Exception e){
            //Save fail
        }
    }

    /**
     * Get USE_PARAGON
     *
     * @param context    Context
     * return true if Paragon is used
     */
    public static boolean getUseParagon( Context context) {
       SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
       // Defaults to false when the flag was never saved.
       return sp.getBoolean(USE_PARAGON,false);
    }

    /**
     * Set Server Information
     *
     * @param jsonUserData    Server Information
     * @param context    Context
     * return true if save successed
     */
    public static boolean setServerInformation(JSONObject jsonUserData,Context context) {
        try{
            // Converts the org.json object into Gson's tree so it can be mapped onto
            // ParagonObject. Fields missing from the input become null.
            JsonElement jsonElement = new JsonParser().parse(jsonUserData.toString());
            Gson gson = new Gson();
            ParagonObject userData = gson.fromJson(jsonElement, ParagonObject.class);

            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Putting a null string removes the key, so a later read falls back to "".
            editor.putString(SERVER_NAME,userData.getServerName());
            editor.putString(SERVER_IP,userData.getServerAddress());
            editor.putString(USER_NAME,userData.getUserName());
            editor.putString(PASSWORD,userData.getPassword());
            editor.apply();
            // True only means the edit was queued. The disk write itself may still fail.
            return true;
        }catch(Exception e){
            //Save fail
            return false;
        }
    }

    /**
     * Get Server Information
     *
     * @param context    Context
     * return server information as JSON, or empty string on failure
     */
    public static String getServerInformation(Context context) {
        try {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            ParagonObject userData = new ParagonObject();
            // Keys that were never saved read as "", so the JSON always has all four fields.
            userData.setServerName(sp.getString(SERVER_NAME, ""));
            userData.setServerAddress(sp.getString(SERVER_IP, ""));
            userData.setUserName(sp.getString(USER_NAME, ""));
            userData.setPassword(sp.getString(PASSWORD, ""));
            Gson gson = new Gson();
            return gson.toJson(userData);
        }catch (Exception e){
            return "";
        }
    }

}
