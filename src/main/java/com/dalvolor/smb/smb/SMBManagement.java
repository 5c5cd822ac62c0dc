package com.dalvolor.smb.smb;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.dalvolor.smb.smb.db.SmbDB;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFile;
import com.dalvolor.smb.smb.smb.SMBAuthentication;
import com.dalvolor.smb.smb.smbcallback.SMBCallback;
import com.dalvolor.smb.smb.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points over SMBAuthentication and SmbDB. Each call builds its own
 * SMBAuthentication, so one call's listener never receives another call's results.
 */
public class SMBManagement {
    public static final String TAG = SMBManagement.class.getSimpleName();

    /**
     * Method connect returns the files and folders found on the server, as JSON.
     *
     * @param mAccount of type account.
     * @param folderUrl (option).
     * @param onConnectListener of type OnConnectListener.
     */
    public static void connect(SMBAccount mAccount, String folderUrl, final SMBCallback.OnConnectListener onConnectListener) {

        SMBAuthentication mSMB = new SMBAuthentication();
        // A non-empty folderUrl overwrites the server address on the caller's account and lists
        // that folder through getList. A null or empty folderUrl goes through authen with the
        // stored address instead.
        if (folderUrl != null && !folderUrl.isEmpty()) {
            mAccount.setServerAddress(folderUrl);
            mSMB.getList(mAccount);
        }else{
            mSMB.authen(mAccount);
        }
        mSMB.setOnResult(new SMBAuthentication.OnResult() {
            @Override
            public void result(ArrayList<SMBFile> info) {
                // A null list is reported with the same "Connect fail!" message as onResultError,
                // so the caller cannot tell the two cases apart.
                if (info != null) {
                    Gson gson = new Gson();
                    // The success payload is the file list serialized by Gson into a JSON array
                    // string.
                    onConnectListener.onConnectSuccess(gson.toJson(info));
                    Log.d(TAG, "Connect success: " + gson.toJson(info));
                } else {
                    onConnectListener.onConnectError("Connect fail!");
                    Log.d(TAG, "Connect fail!");
                }
            }

            @Override
            public void onResultError(String error) {
                onConnectListener.onConnectError("Connect fail!");
                Log.d(TAG, "Connect fail!");
            }
        });
    }

    /**
     * Method uploadFile will be upload files and folders(all files and folders are in this
     * folder).
     *
     * @param mAccount   of type account.
     * @param from       list of file.
     * @param to         path server.
     * @param onUploadListener of type OnUploadFilesListener.
     */
    public static void uploadFile(SMBAccount mAccount, String[] from, String to, final SMBCallback.OnUploadFilesListener onUploadListener) {
        // Success, error and cancel strings from the upload are handed to onUploadListener
        // unchanged.
        SMBAuthentication mSMB = new SMBAuthentication();
        mSMB.uploadFilesToSMB(mAccount, from, to);
        mSMB.setOnCopyFilesToSMB(new SMBAuthentication.OnCopyFilesToSMBListener() {
            @Override
            public void onCopyFileToSMBSuccess(String path) {
                onUploadListener.onUploadFilesSuccess(path);
            }

            @Override
            public void onCopyFilesToSMBError(String error) {
                onUploadListener.onUploadFilesError(error);
            }

            @Override
            public void onCancelCopyFilesToSMBSuccess(String result) {
                onUploadListener.onCancelUploadFilesSuccess(result);
            }
        });
    }

    private void getFileTransfers() {
        Log.d(TAG, "Get file transfer success!");
    }

    private void cancelFileTransfer() {
        Log.d(TAG, "Cancel file transfer success!");
    }

    /**
     * Method downloadFile will be download files and folders.
     *
     * @param mAccount       of type account.
     * @param fileList       list of file.
     * @param savePath       path in the device.
     * @param onDownloadListener of type OnDownloadFilesListener.
     */
    public static void downloadFiles(SMBAccount mAccount, List<SMBFile> fileList, String savePath,  final SMBCallback.OnDownloadFilesListener onDownloadListener) {

        SMBAuthentication mSMB = new SMBAuthentication();
        // Success, error and cancel strings from the download are handed to onDownloadListener
        // unchanged.
        mSMB.setOnDownLoadListener(new SMBAuthentication.OnDownLoadFileFromSMBListener() {
            @Override
            public void onDownloadFileFromSMBSuccess(String success) {
                onDownloadListener.onDownloadFilesSuccess(success);
            }

            @Override
            public void onDownloadFileFromSMBError(String error) {
                onDownloadListener.onDownloadFilesError(error);

            }

            @Override
            public void onCancelDownloadFilesFromSMBSuccess(String result) {
                onDownloadListener.onCancelDownloadFilesSuccess(result);
            }
        });
        mSMB.downloadFileFromSMB(mAccount, fileList, savePath);
    }

    /**
     * Method search will be return the full information by keyword.
     *
     * @param mAccount     of type account.
     * @param rootName     root name of SMB.
     * @param keyword      of search.
     * @param onSearchListener of type OnSearchListener.
     */
    public static void search(SMBAccount mAccount, String rootName, String keyword, final SMBCallback.OnSearchListener onSearchListener) {

        SMBAuthentication mSMB = new SMBAuthentication();
        mSMB.setSearchResult(new SMBAuthentication.OnSearchListener() {
            @Override
            public void onSearchSuccess(List<SMBFile> listResults) {
                // Matches are returned as a JSON array string. A failure passes its int code
                // through as it is.
                Gson gson = new Gson();
                onSearchListener.onSearchSuccess(gson.toJson(listResults));
            }

            @Override
            public void onSearchFail(int errorCode) {
                onSearchListener.onSearchFail(errorCode);
            }
        });
        mSMB.search(mAccount, rootName, keyword);
    }

    /**
     * Method get list account share.
     *
     * @param mContext of call activity.
     * @param onGetAccountListener of type OnGetAccountSMBListener.
     */
    public static void getAccounts(Context mContext, final SMBCallback.OnGetAccountSMBListener onGetAccountListener) {
        // Any exception, including one from opening the database, is reported through
        // onGetAccountSMBError with the exception text and is not rethrown.
        try {
            SmbDB mSQLite = new SmbDB(mContext);
            List<SMBAccount> listAccount = new ArrayList<>();
            // An empty condition selects every stored account.
            listAccount.addAll(mSQLite.getByString(""));

            Gson gson = new Gson();
            onGetAccountListener.onGetAccountSMBSuccess(gson.toJson(listAccount));
            Log.d(TAG, "Get account success!");
        } catch (Exception e) {
            onGetAccountListener.onGetAccountSMBError(e.toString());
        }
    }

    /**
     * Method create a user always store it in the database.
     *
     * @param mAccount     of type account.
     * @param mContext     of call activity.
     * @param isNewAccount if true then creat else update.
     * @param onCreateUserListener of type OnCreateUserListener.
     */
    public static void createUserSMB(SMBAccount mAccount, Context mContext, boolean isNewAccount, final SMBCallback.OnCreateUserListener onCreateUserListener) {

        // If any required field is empty, the method returns without calling either listener. A
        // null field throws NullPointerException here, because isEmpty is called on it directly.
        if (mAccount.getUserName().isEmpty() || mAccount.getPassword().isEmpty() || mAccount.getServerAddress().isEmpty()) {
            return;
        }

        SmbDB mSQLite = new SmbDB(mContext);
        ArrayList<SMBAccount> accounts = mSQLite.getByString("");
        boolean already = false;
        if (accounts != null && accounts.size() > 0) {
            for (SMBAccount account : accounts) {
                // User names are compared case-insensitively by upper-casing both sides. Root
                // folder and server address must match exactly.
                if(account.getUserName().toUpperCase().equals(mAccount.getUserName().toUpperCase())
                        && account.getRootFolderName().equals(mAccount.getRootFolderName())
                        && account.getServerAddress().equals(mAccount.getServerAddress())) {
                    // A match only blocks a create (isNewAccount true), so an update may match its
                    // own existing row.
                    if (isNewAccount) {
                        already = true;
                    }
                }

            }
            if (already) {
                onCreateUserListener.onCreateUserError("User already exits!");
                Log.d(TAG, "Already exits!");
                return;
            }
        }

        // Credentials are checked against the server before anything is written. The account is
        // stored only when authen returns a non-null list.
        SMBAuthentication mSMB = new SMBAuthentication();
        mSMB.authen(mAccount);
        mSMB.setOnResult(new SMBAuthentication.OnResult() {
            @Override
            public void result(ArrayList<SMBFile> info) {

                if (info != null) {
                    // When isNewAccount is true a new row is inserted. When it is false, the row
                    // whose ID equals mAccount.getId() is overwritten.
                    if (isNewAccount) {
                        SmbDB mSQLite = new SmbDB(mContext);
                        mSQLite.insert(mAccount);
                        onCreateUserListener.onCreateUserSuccess("");
                        Log.d(TAG, "Create user success!");
                    } else {
                        SmbDB mSQLite = new SmbDB(mContext);
                        mSQLite.update(mAccount, mAccount.getId());
                        onCreateUserListener.onCreateUserSuccess("");
                        Log.d(TAG, "Update user success!");
                    }

                } else {
                    onCreateUserListener.onCreateUserError("Do not permission!");
                }
            }

            @Override
            public void onResultError(String error) {
                onCreateUserListener.onCreateUserError("User already exits!");
            }
        });
    }

    /**
     * Method delete.
     *
     * @param mAccount     of type account.
     * @param fileList    list of file.
     * @param deleteFileListener of type OnDeleteFileListener.
     */
    public static void deleteFiles(SMBAccount mAccount, List<SMBFile> fileList, final SMBCallback.OnDeleteFileListener deleteFileListener) {
        SMBAuthentication mSMB = new SMBAuthentication();
        mSMB.deleteFile(mAccount, fileList);
        mSMB.setOnDeleteFilesSMB(new SMBAuthentication.OnDeleteFilesSMB() {
            @Override
            public void onDeleteSuccess(boolean success) {
                // The boolean result is mapped to fixed success and failure messages.
                if (success) {
                    deleteFileListener.onDeleteFileSuccess("Delete file success!");
                    Log.d(TAG, "Delete file success!");
                } else {
                    deleteFileListener.onDeleteFileError("Delete file fails!");
                    Log.d(TAG, "Delete file fails!");
                }
            }
        });
    }

    /**
     * Method downloadTempFiles.
     *
     * @param mAccount     of type account.
     * @param fileList     list of file.
     * @param onDownloadTempFilesListener of type OnDownloadTempFilesListener.
     */
    public static void downloadTempFiles(SMBAccount mAccount, List<SMBFile> fileList, final SMBCallback.OnDownloadTempFilesListener onDownloadTempFilesListener) {
        // Files are copied into the folder from Utils.getFolderTemp(). On success the caller gets
        // a JSON array of their local paths, in the order of info.
        String tempPath = Utils.getFolderTemp();
        SMBAuthentication mSMB = new SMBAuthentication();
        mSMB.copyFileFromSMBToPreview(mAccount, fileList, tempPath);
        mSMB.setOnCopySuccess(new SMBAuthentication.OnCopySuccess() {
            @Override
            public void onCopySuccess(List<SMBFile> info) {
                if (info != null) {
                    Gson gson = new Gson();
                    List<String> path = new ArrayList<>();
                    for (SMBFile smbFile : info) {
                        path.add(smbFile.getPath());
                    }
                    onDownloadTempFilesListener.onDownloadTempFilesSuccess(gson.toJson(path));
                } else {
                    onDownloadTempFilesListener.onDownloadTempFilesError("Copy files error");
                }
            }

            @Override
            public void onCopyError(String error) {
                onDownloadTempFilesListener.onDownloadTempFilesError("Copy files error");
            }
        });
    }

    /**
     * Method cancel download files.
     *
     * @param isCancelSingleSelect passed on to SMBAuthentication.cancelDownloadFile.
     */
    public static void cancelDownloadFiles(boolean isCancelSingleSelect){
        // This cancels through static state on SMBAuthentication, not through any instance created
        // by the calls above.
        SMBAuthentication.cancelDownloadFile(isCancelSingleSelect);
    }

    /**
     * Method cancel uploading the files to SMB.
     *
     * @param isCancelSingleSelect passed on to SMBAuthentication.cancelUploadFiles.
     */
    public static void cancelUploadFiles(boolean isCancelSingleSelect){
        SMBAuthentication.cancelUploadFiles(isCancelSingleSelect);
    }

    /**
     * Method delete the selected account.
     *
     * @param accountId id of selected account.
     * @param onDeleteAccountListener of type OnDeleteAccountListener
     */
    public static void deleteAccount(int accountId, Context context, final SMBCallback.OnDeleteAccountListener onDeleteAccountListener){
        try {
            SmbDB mSQLite = new SmbDB(context);
            // An id with no matching row still reports success, because a DELETE that matches
            // nothing does not throw.
            mSQLite.deleteById(accountId);
            onDeleteAccountListener.onDeleteAccountSuccess("Delete account success!");
            Log.d(TAG, "Delete account success!");

        }catch (Exception e){
            onDeleteAccountListener.onDeleteAccountError("Delete account fail!");
            Log.d(TAG, "Delete account fail!");
        }
    }
}
