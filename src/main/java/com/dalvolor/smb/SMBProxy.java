/*
 * Cordova plugin that maps JavaScript actions to SMBManagement calls and sends their string
 * results back through the CallbackContext. connect stores the parsed account, and the file
 * actions use that stored account, so connect has to succeed first. Account changes reload the
 * account list, and that list is returned instead of the change result. The action methods pass
 * all work and results through SMBCallback listeners. Only getShortDate reaches the server
 * directly, using jcifs on Cordova's thread pool.
 */
package com.dalvolor.smb;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalvolor.smb.smb.SMBManagement;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFile;
import com.dalvolor.smb.smb.smb.SMBAuthentication;
import com.dalvolor.smb.smb.smbcallback.SMBCallback;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMBProxy extends CordovaPlugin {

    public static final String TAG = "SMBProxy";
    /**
     * Null until the first successful connect. The file actions read it without checking it.
     */
    private SMBAccount mSMBAccount;

    /**
     * Each action calls one method. The same CallbackContext is passed as both the success and the
     * error callback, so each call gets a single result. The two cancel actions only set flags and
     * send no result of their own.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        if (action.equals("connect")) {
            // Arguments in order: the account object, a boolean, and the folder path.
            this.connect(callbackContext, callbackContext, args.getJSONObject(0), args.getBoolean(1), args.getString(2));
            return true;
        }
        if (action.equals("deleteFiles")) {
            this.deleteFiles(callbackContext, callbackContext, args.getJSONArray(0));
            return true;
        }
        if (action.equals("downloadTempFiles")) {
            this.downloadTempFiles(callbackContext, callbackContext, args.getJSONArray(0));
            return true;
        }
        if (action.equals("downloadFiles")) {
            this.downloadFiles(callbackContext, callbackContext, args.getJSONArray(0), args.getString(1));
            return true;
        }
        if (action.equals("uploadFile")) {
            this.uploadFile(callbackContext, callbackContext, args.getJSONArray(0), args.getString(1));
            return true;
        }
        if (action.equals("getFileTransfers")) {
            this.getFileTransfers(callbackContext);
            return true;
        }
        if (action.equals("cancelFileTransfer")) {
            this.cancelFileTransfer(callbackContext, callbackContext, args.getString(0));
            return true;
        }
        if (action.equals("getAccounts")) {
            this.getAccounts(callbackContext, callbackContext);
            return true;
        }
        if (action.equals("updateAccount")) {
            this.updateAccount(callbackContext, callbackContext, args.getJSONObject(0), args.getBoolean(1));
            return true;
        }
        if (action.equals("deleteAccount")) {
            this.deleteAccount(callbackContext, callbackContext, args.getInt(0));
            return true;
        }
        if (action.equals("search")) {
            this.search(callbackContext, callbackContext, args.getString(0), args.getString(1));
            return true;
        }
        if (action.equals("getShortDate")) {
            this.getShortDate(callbackContext, callbackContext, args.getString(0));
            return true;
        }
        if (action.equals("cancelDownloadFiles")) {
            this.cancelDownloadFiles();
            return true;
        }
        if (action.equals("cancelUploadFiles")) {
            this.cancelUploadFiles();
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * Parses the account JSON with Gson, normalises the folder path, and checks the root folder
     * name before connecting.
     */
    private void connect(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONObject accountJson, Boolean disableSSL, String folderPath) {
        String jsonInString = accountJson.toString();
        JsonElement mJson = new JsonParser().parse(jsonInString);
        Gson gson = new Gson();
        final SMBAccount account = gson.fromJson(mJson, SMBAccount.class);
        if (!folderPath.contains("smb://") && folderPath.length() > 0)
            folderPath = "smb:" + folderPath.replace("\\", "/") + File.separator;
        // A root folder name that contains the platform separator or ends with a backslash is
        // rejected with "Error", and no connection is attempted.
        if (account.getRootFolderName().contains(File.separator) || account.getRootFolderName().endsWith("\\")) {
            callbackError.error("Error");
        } else {
            SMBManagement.connect(account, folderPath, new SMBCallback.OnConnectListener() {

                @Override
                public void onConnectSuccess(String files) {
                    // The account is stored only on success, so a failed connect keeps the account
                    // from before.
                    mSMBAccount = account;
                    callbackSuccess.success(files);
                }

                @Override
                public void onConnectError(String error) {
                    callbackError.error(error);
                }
            });
        }
    }


    /**
     * Each array element is turned into an SMBFile. A null or empty array still calls deleteFiles
     * with an empty list, which the download methods do not do.
     */
    private void deleteFiles(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONArray array) throws JSONException {
        List<SMBFile> fileList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Gson gson = new Gson();
                SMBFile file = gson.fromJson(array.getJSONObject(i).toString(), SMBFile.class);
                fileList.add(file);
            }
        }
        SMBManagement.deleteFiles(mSMBAccount, fileList, new SMBCallback.OnDeleteFileListener() {
            @Override
            public void onDeleteFileSuccess(String message) {
                callbackSuccess.success(message);
            }

            @Override
            public void onDeleteFileError(String error) {
                callbackError.error(error);
            }
        });
    }


    private void downloadTempFiles(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONArray array) throws JSONException {
        List<SMBFile> fileList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Gson gson = new Gson();
                SMBFile file = gson.fromJson(array.getJSONObject(i).toString(), SMBFile.class);
                fileList.add(file);
            }
        }

        // An empty list fails at once with "Error" and makes no SMB call.
        if (fileList.size() > 0) {
            SMBManagement.downloadTempFiles(mSMBAccount, fileList, new SMBCallback.OnDownloadTempFilesListener() {
                @Override
                public void onDownloadTempFilesSuccess(String paths) {
                    callbackSuccess.success(paths);
                }

                @Override
                public void onDownloadTempFilesError(String error) {
                    callbackError.error(error);
                }
            });
        } else {
            callbackError.error("Error");
        }
    }

    private void  downloadFiles(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONArray array, String destinationPath) throws JSONException {
        // Clears the shared static cancel and error flags before a new download starts.
        SMBAuthentication.is_cancel_download_file = false;
        SMBAuthentication.is_error_download_file = false;
        List<SMBFile> fileList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Gson gson = new Gson();
                SMBFile file = gson.fromJson(array.getJSONObject(i).toString(), SMBFile.class);
                fileList.add(file);
            }
        }

        if (fileList.size() > 0) {
            // Success, error and cancel all come back through success, so the caller can tell them
            // apart only by the string.
            SMBManagement.downloadFiles(mSMBAccount, fileList, destinationPath, new SMBCallback.OnDownloadFilesListener() {
                @Override
                public void onDownloadFilesSuccess(String savePath) {
                    callbackSuccess.success(savePath);
                    Log.d(TAG, "Download success!");
                }

                @Override
                public void onDownloadFilesError(String error) {
                    callbackSuccess.success(error);
                    Log.d(TAG, "Download error!");
                }

                @Override
                public void onCancelDownloadFilesSuccess(String message) {
                    callbackSuccess.success(message);
                    Log.d(TAG, "Download cancel!");
                }
            });
        } else {
            // An empty selection gives an empty success string, not an error.
            callbackSuccess.success("");
            Log.d(TAG, "Download error!");
        }
    }

    /**
     * The JSON array is read directly as a list of local paths. A null array leaves the list
     * empty, and the upload is then skipped.
     */
    private void uploadFile(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONArray array, String remotePath) throws JSONException {
        SMBAuthentication.is_cancel_upload_file = false;
        SMBAuthentication.is_error_upload_file = false;
        String localPaths[] = new String[0];

        if (array != null) {
            Gson gson = new Gson();
            localPaths = gson.fromJson(array.toString(), String[].class);
        }

        if (localPaths.length > 0) {
            // As with downloads, all three outcomes come back through success.
            SMBManagement.uploadFile(mSMBAccount, localPaths, remotePath, new SMBCallback.OnUploadFilesListener() {
                @Override
                public void onUploadFilesSuccess(String info) {
                    callbackSuccess.success(info);
                    Log.d(TAG, "Upload success!");
                }

                @Override
                public void onUploadFilesError(String error) {
                    callbackSuccess.success(error);
                    Log.d(TAG, "Upload error!");
                }

                @Override
                public void onCancelUploadFilesSuccess(String info) {
                    callbackSuccess.success(info);
                    Log.d(TAG, "Upload cancel!");
                }
            });
        } else {
            callbackSuccess.success("");
            Log.d(TAG, "Upload error!");
        }
    }

    private void getFileTransfers(CallbackContext callbackContext) {
    }

    private void cancelFileTransfer(CallbackContext callbackSuccess, CallbackContext callbackError, String uuid) {
    }

    private void getAccounts(final CallbackContext callbackSuccess, final CallbackContext callbackError) {

        // The Cordova activity is passed as the context SMBManagement uses for stored accounts.
        SMBManagement.getAccounts(cordova.getActivity(), new SMBCallback.OnGetAccountSMBListener() {

            @Override
            public void onGetAccountSMBSuccess(String accounts) {
                callbackSuccess.success(accounts);
            }

            @Override
            public void onGetAccountSMBError(String error) {
                callbackError.error(error);
            }
        });
    }

    private void updateAccount(final CallbackContext callbackSuccess, final CallbackContext callbackError, JSONObject accountJson, Boolean isNewAccount) {

        String jsonInString = accountJson.toString();
        JsonElement mJson = new JsonParser().parse(jsonInString);
        Gson gson = new Gson();
        SMBAccount account = gson.fromJson(mJson, SMBAccount.class);
        // Copies the boolean isDomainEnable into the string field, as "true" or "fail".
        if (account.isDomainEnable()) {
            account.setUseDomain("true");
        } else {
            account.setUseDomain("fail");
        }
        // Only the platform separator is checked here. connect also rejects a trailing backslash.
        if (account.getRootFolderName().contains(File.separator)) {
            callbackError.error("Error");
        } else {
            SMBManagement.createUserSMB(account, cordova.getActivity(), isNewAccount, new SMBCallback.OnCreateUserListener() {
                @Override
                public void onCreateUserSuccess(String info) {
                    // After a save, the account list is reloaded, so the caller gets the full list
                    // instead of the info string.
                    SMBManagement.getAccounts(cordova.getActivity(), new SMBCallback.OnGetAccountSMBListener() {
                        @Override
                        public void onGetAccountSMBSuccess(String accounts) {
                            callbackSuccess.success(accounts);
                        }

                        @Override
                        public void onGetAccountSMBError(String error) {
                            callbackError.error(error);
                        }
                    });
                }

                @Override
                public void onCreateUserError(String error) {
                    callbackError.error(error);
                }
            });
        }

    }

    private void deleteAccount(final CallbackContext callbackSuccess, final CallbackContext callbackError, int accountId) {
        // Like updateAccount, a successful delete is answered with the reloaded account list.
        SMBManagement.deleteAccount(accountId, cordova.getActivity(), new SMBCallback.OnDeleteAccountListener() {
            @Override
            public void onDeleteAccountSuccess(String info) {
                SMBManagement.getAccounts(cordova.getActivity(), new SMBCallback.OnGetAccountSMBListener() {
                    @Override
                    public void onGetAccountSMBSuccess(String accounts) {
                        callbackSuccess.success(accounts);
                    }

                    @Override
                    public void onGetAccountSMBError(String error) {
                        callbackError.error(error);
                    }
                });
            }

            @Override
            public void onDeleteAccountError(String error) {
                callbackError.error(error);
            }
        });
    }

    private void search(final CallbackContext callbackSuccess, final CallbackContext callbackError, String text, String parent) {

        // The text and parent arguments arrive in that order but are passed to search as parent,
        // then text.
        SMBManagement.search(mSMBAccount, parent, text, new SMBCallback.OnSearchListener() {
            @Override
            public void onSearchSuccess(String matches) {
                callbackSuccess.success(matches);
            }

            @Override
            public void onSearchFail(int errorCode) {
                // The failure is sent as a number, not as a message.
                callbackError.error(errorCode);
            }
        });
    }

    private void getShortDate(final CallbackContext callbackSuccess, final CallbackContext callbackError, final String remoteFile) {
        // Runs on Cordova's thread pool, because exists and lastModified do network I/O that would
        // otherwise block the calling thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", mSMBAccount.getUserName(),
                            mSMBAccount.getPassword());
                    SmbFile smbFile = new SmbFile(remoteFile, auth);
                    if (smbFile.exists()) {
                        // lastModified is milliseconds since the epoch. It is formatted as a short
                        // date in the device's default locale.
                        callbackSuccess.success(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(smbFile.lastModified())));
                    } else {
                        callbackError.error("Error");
                    }
                } catch (Exception e) {
                    callbackError.error("Error");
                }
            }
        });
    }

    /**
     * Passes true to SMBManagement and sends no result to the caller.
     */
    private void cancelDownloadFiles() {
        SMBManagement.cancelDownloadFiles(true);
    }

    private void cancelUploadFiles() {
        SMBManagement.cancelUploadFiles(true);
    }
}
