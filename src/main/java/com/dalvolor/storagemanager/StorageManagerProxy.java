/*
 * A Cordova plugin that maps JavaScript action names onto a StorageManager and sends results back
 * through CallbackContext objects. "initialize" creates the manager; most other actions do nothing
 * and never reply until it exists. Async results come back through onResult, which finds the
 * waiting context by cancelKey in mCallbackMap. Temp-file deletion reports completion through
 * onTempFilesDeleted using the context stored in mDeleteTempFilesCallback.
 */
package com.dalvolor.storagemanager;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StorageManagerProxy extends CordovaPlugin
        implements StorageManager.SampleAsyncTaskCallback, StorageManager.DeleteTempFilesListener {

    StorageManager mStorageManager    = null;
    CallbackContext mDeleteTempFilesCallback = null;
    /**
     * Contexts waiting for async results; shared with onResult, which runs on a worker thread.
     */
    HashMap<String, CallbackContext>    mCallbackMap    = new HashMap<String, CallbackContext>();

    /**
     * Returning false for an unknown action lets Cordova report it as not handled.
     */
    @Override
    public boolean execute( String action, JSONArray params, CallbackContext callbackContext)
            throws JSONException {

        if (action.equals("initialize")) {
            initialize(params.getString(0), callbackContext);
            return true;
        }
        else if (action.equals("getLogFileRootPath")) {
            getLogFileRootPath(callbackContext);
            return true;
        }
        else if (action.equals("createTempFolder")) {
            createTempFolder(callbackContext);
            return true;
        }
        else if (action.equals("deleteTempFiles")) {
            deleteTempFiles(callbackContext, params.getJSONArray(0), params.getBoolean(1));
            return true;
        }
        else if (action.equals("isTempFileExisting")) {
            isTempFileExisting(callbackContext, params.getString(0));
            return true;
        }
        else if (action.equals("cleanOldTempFiles")) {
            cleanOldTempFiles(callbackContext);
            return true;
        }
        else if (action.equals("sampleAsyncMethod")) {
            sampleAsyncMethod(params.getString(0), callbackContext);
            return true;
        }
        else if (action.equals("cancel")) {
            cancel(params.getString(0), callbackContext);
            return true;
        }
        return false;
    }

    public void initialize( String params, CallbackContext callbackContext ) {
        // The temp and log roots are both built from the same external files directory, so they
        // sit side by side. Empty strings are passed when there is no activity or directory.
        mStorageManager = new StorageManager();
        String logSavePath = "";
        String tempPath = "";
        Activity activity = this.cordova.getActivity();
        if (activity != null){
            tempPath = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null).getAbsolutePath() : "";
            logSavePath = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null).getAbsolutePath() : "";
        }
        callbackContext.success(mStorageManager.initialize_(tempPath, logSavePath));
    }

    public void getLogFileRootPath( CallbackContext callbackContext ) {
        // A new manager replaces any existing one on each call.
        mStorageManager = new StorageManager();
        String result = mStorageManager.getLogFileRootPath_();
        callbackContext.success(result);
    }

    public void createTempFolder( CallbackContext callbackContext ) {
        if( null != mStorageManager ) {
            callbackContext.success(mStorageManager.createTempFolder());
        }
    }

    public void sampleAsyncMethod(String cancelKey, CallbackContext callbackContext) {
        if (null != mStorageManager) {
            synchronized (mCallbackMap) {
                // Results are keyed by cancelKey; a second call with the same key replaces the
                // pending context.
                mCallbackMap.put(cancelKey, callbackContext);
            }
            mStorageManager.sampleAsyncMethod_(cancelKey, this);
        }
    }

    /**
     * No reply is sent; a cancelled task still answers through onResult if the native call
     * returns.
     */
    public void cancel(String cancelKey, CallbackContext callbackContext) {
        if( null != mStorageManager ) {
            mStorageManager.cancel_( cancelKey );
        }
    }

    @Override
    public void onResult(String cancelKey, String result) {
        CallbackContext callback;
        synchronized (mCallbackMap) {
            // Removal ensures that each pending context is answered at most once.
            callback = mCallbackMap.remove(cancelKey);
        }
        if(null != callback) {
            callback.success(result);
        }
    }

    /**
     * Success is sent right away, even when the deletion was not started. A later call overwrites
     * mDeleteTempFilesCallback.
     */
    private void deleteTempFiles(CallbackContext callbackContext, JSONArray params, boolean doFolderDelete) {
        if (params != null) {
            String[] path = new String[params.length()];
            for (int i = 0; i < params.length(); i++) {
                try {
                    path[i] = params.getString(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (null != mStorageManager) {
                mDeleteTempFilesCallback = callbackContext;
                mStorageManager.deleteTempFiles(path, doFolderDelete, this);
            }
        }
        callbackContext.success(KMPFStorageManagerErrorCode.KMPF_REQ_SUCCESS);

    }

    /**
     * Replies 1 or 0; the path is not limited to the temp root.
     */
    private void isTempFileExisting(CallbackContext callbackContext, String filePath) {
        if (null != mStorageManager) {
            boolean status = mStorageManager.isTempFileExisting(filePath);
            callbackContext.success(status ? 1 : 0);
        }
    }

    private void cleanOldTempFiles(CallbackContext callbackContext) {
        if (null != mStorageManager ) {
            mStorageManager.cleanOldTempFiles();
        }
        callbackContext.success(KMPFStorageManagerErrorCode.KMPF_REQ_SUCCESS);
    }

    @Override
    public void onTempFilesDeleted() {
        if (mDeleteTempFilesCallback != null) {
            mDeleteTempFilesCallback.success(KMPFStorageManagerErrorCode.KMPF_REQ_SUCCESS);
        }
    }
}
