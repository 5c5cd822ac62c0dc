/*
 * Groups callback interfaces for SMB work: connecting, creating and deleting accounts, deleting
 * files, searching, downloading and uploading. Most pair a success method with an error method
 * that takes a message string; interfaces nested in an interface are implicitly public and static,
 * so implementers name them as SMBCallback.OnConnectListener.
 */
package com.dalvolor.smb.smb.smbcallback;

public interface SMBCallback {

  interface OnConnectListener {

    void onConnectSuccess(String files);

    void onConnectError(String message);

  }


  interface OnCreateUserListener {

    void onCreateUserSuccess(String message);

    void onCreateUserError(String message);

  }


  interface OnDeleteAccountListener {

    void onDeleteAccountSuccess(String message);

    void onDeleteAccountError(String message);

  }


  interface OnDeleteFileListener {

    void onDeleteFileSuccess(String message);

    void onDeleteFileError(String message);

  }


  interface OnDownloadTempFilesListener {

    void onDownloadTempFilesSuccess(String paths);

    void onDownloadTempFilesError(String message);

  }


  interface OnGetAccountSMBListener {

    void onGetAccountSMBSuccess(String accounts);

    void onGetAccountSMBError(String message);

  }


  interface OnDownloadFilesListener {

    void onDownloadFilesSuccess(String savePath);

    void onDownloadFilesError(String message);

    void onCancelDownloadFilesSuccess(String message);


  }

  interface OnSearchListener {

    void onSearchSuccess(String matches);

    /**
     * The only failure callback that carries an int code instead of a message text.
     */
    void onSearchFail(int typeError);

  }

  /**
   * Unlike onCancelDownloadFilesSuccess in OnDownloadFilesListener, which takes a message, this
   * reports the cancel outcome as a boolean.
   */
  interface OnCancelDownloadFiles {
    void onCancelDownloadFilesSuccess(boolean success);
  }

  interface OnUploadFilesListener {

    void onUploadFilesSuccess(String message);
    void onUploadFilesError(String message);
    void onCancelUploadFilesSuccess(String message);

  }

  interface OnCancelUploadFiles {
    void onCancelUploadFilesSuccess(boolean success);
  }

}
