/*
 * A Cordova plugin that maps JavaScript actions to Google sign-in, stored Drive settings, local
 * PDF conversions and a Drive-based OCR pipeline. For OCR, convertToOCRFile collects the file
 * paths, and convertFilesList picks a local output path for each file before convert2OCRFile
 * uploads it. copyOCRFile then copies the upload as a Google Docs document, and exportOCRFile
 * downloads that copy as text or Word into the output path. Asynchronous listeners report through
 * the callback contexts kept in fields. The shared counter completeNum and the list outputFiles
 * decide when a batch is finished, and mDriveServiceManager is reused across those steps.
 */
package com.dalvolor.googledrivefuncs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.gson.Gson;
import com.dalvolor.googledrivefuncs.googledrivefuncs.DriveServiceManager;
import com.dalvolor.googledrivefuncs.googledrivefuncs.GoogleDriveFileObject;
import com.dalvolor.mobileprint.R;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveProxy extends CordovaPlugin {
    /**
     * Tag used for every Log.d call in this class.
     */
    private static final String TAG = "KMMP" + "-" + "GoogleDrive";
    /**
     * onActivityResult only handles REQUEST_CODE_SIGN_IN; it is the code passed to
     * startActivityForResult at sign-in.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0;
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CODE_CREATOR = 2;

    /**
     * Extensions are compared case-insensitively in getMimeType, so "JPG" and "jpg" both match.
     */
    private static final String EXT_TYPE_JPG = "jpg";
    private static final String EXT_TYPE_JPEG = "jpeg";
    private static final String EXT_TYPE_TIF = "tif";
    private static final String EXT_TYPE_TIFF = "tiff";
    private static final String EXT_TYPE_PDF = "pdf";
    private static final String EXT_TYPE_TEXT = "txt";
    private static final String MIME_TYPE_JPG = "image/jpeg";
    private static final String MIME_TYPE_TIF = "image/tiff";
    private static final String MIME_TYPE_PDF = "application/pdf";
    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Passed to copyFile as the target type, so the Drive copy of an uploaded image or PDF is
     * created as a Google Docs document that can then be exported.
     */
    private static final String MIME_TYPE_GDOC = "application/vnd.google-apps.document";
    /**
     * Export format used when the text-format setting is off; otherwise MIME_TYPE_TEXT is used.
     */
    private static final String EXPORT_TYPE_MS_WORD_DOCUMENT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * Each context is kept so listeners that run later can answer the JavaScript call; a new call
     * of the same action replaces the stored context.
     */
    private CallbackContext signInCallbackContext = null;
    private CallbackContext signOutCallbackContext = null;
    private CallbackContext ocrCallbackContext = null;
    private CallbackContext convertCallbackContext = null;

    private GoogleSignInClient mGoogleSignInClient;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Paths of the current OCR batch; execute sets a new list before each batch, and the last
     * successful export sets it back to null.
     */
    List<String> listFiles = null;
    /**
     * Exports still outstanding in the batch; set to the batch size and decremented once per
     * successful export, with the reply sent when it reaches zero.
     */
    private int completeNum = 0;
    /**
     * Absolute local paths of exported files, sent to JavaScript as a JSON array when the batch
     * completes; convertToOCRFile replaces it with a new list.
     */
    List<String> outputFiles = new ArrayList<>();
    /**
     * Replaced by convert2OCRFile for every uploaded file, and created on demand by copyOCRFile,
     * deleteFile and exportOCRFile when still null.
     */
    private DriveServiceManager mDriveServiceManager;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getGoogleDriveSettings")) {
            getGoogleDriveSettings(callbackContext);
        } else if (action.equals("setGoogleDriveSettings")) {
            setGoogleDriveSettings(args.getJSONObject(0), callbackContext);
        } else if (action.equals("getGoogleAccountSignedIn")) {
            // An empty string, sent through success, means no account has signed in on this
            // device.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.cordova.getActivity().getApplicationContext());
            if(account != null) {
                String email = account.getEmail();
                callbackContext.success(email);
            } else {
                callbackContext.success("");
            }        
        } else if (action.equals("googleDriveSignIn")) {
            signInCallbackContext = callbackContext;
            googleDriveSignIn();
            return true;
        } else if (action.equals("googleDriveSignOut")) {
            signOutCallbackContext = callbackContext;
            googleDriveSignOut();
            return true;
        } else if (action.equals("convertToOCRFile")) {
            ocrCallbackContext = callbackContext;
            // Arguments are an array of file URIs and the id of the Drive folder to upload into.
            JSONArray inputFiles = args.getJSONArray(0);
            String folderId = args.getString(1);
            // A fresh list, so paths from a previous batch are not converted again.
            listFiles = new ArrayList<>();
            convertToOCRFile(inputFiles, folderId);
            return true;
        } else if (action.equals("addScanTextExtraction")) {
            addScanTextExtraction(callbackContext, args.getString(0));
        } else if (action.equals("checkScanTextExtraction")) {
            checkScanTextExtraction(callbackContext, args.getString(0));
        } else if (action.equals("removeScanTextExtraction")) {
            removeScanTextExtraction(callbackContext, args.getString(0));
        } else if (action.equals("convertTxtToPDF")) {
            convertCallbackContext = callbackContext;
            // Arguments are the input file URI and the path handed to the PDF generator.
            String inputFile = args.getString(0);
            String folderId = args.getString(1);
            convertTxtToPDF(inputFile, folderId);
        } else if (action.equals("convertPDFToFitToPaper")) {
            convertCallbackContext = callbackContext;
            String inputFile = args.getString(0);
            String outputPath = args.getString(1);
            convertToFitToPaper(inputFile, outputPath);
        }

        return false;
    }

    /**
     * An empty settings string is reported through error, anything else through success.
     */
    private void getGoogleDriveSettings(CallbackContext callbackContext) {
        String settings = DriveServiceManager.getGoogleDriveSettings(this.cordova.getActivity());
        if(settings != "") {
            callbackContext.success(settings);
        } else {
            callbackContext.error(settings);
        }
    }
    private void setGoogleDriveSettings(JSONObject settings, CallbackContext callbackContext) {
        // Reports 1 on success and 0 through error.
        Boolean result = DriveServiceManager.setGoogleDriveSettings(settings, this.cordova.getActivity());
        if(result) {
            callbackContext.success(1);
        } else {
            callbackContext.error(0);
        }

    }

    private void googleDriveSignIn() {
        mGoogleSignInClient = buildGoogleSignInClient();
        // Registers this plugin as the activity-result receiver, so the sign-in screen's outcome
        // arrives in onActivityResult.
        this.cordova.setActivityResultCallback(this);
        this.cordova.startActivityForResult(this, mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private void googleDriveSignOut() {
        mGoogleSignInClient = buildGoogleSignInClient();
        // An OnCompleteListener runs whether sign-out succeeds or fails, so JavaScript receives 1
        // in both cases.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        signOutCallbackContext.success(1);
                    }
                });
        // Settings are reset at once, without waiting for the sign-out task to finish.
        DriveServiceManager.resetGoogleDriveSettings(this.cordova.getActivity());
    }

    private void convertToOCRFile(JSONArray inputFiles, String folderId) {
        if (inputFiles != null) {
            try {
                for (int no = 0; no < inputFiles.length(); no++) {
                    String path = inputFiles.getString(no);
                    listFiles.add(path);
                }
                // The counter is set to the full batch size before any upload starts, because each
                // export decrements it as it finishes. An unreadable array entry raises
                // JSONException inside the loop, so error 0 is sent before any upload begins.
                completeNum = listFiles.size();
                outputFiles = new ArrayList<>();
                convertFilesList(listFiles, folderId);
            } catch (JSONException e) {
                ocrCallbackContext.error(0);
            }
        }
    }
    /**
     * Derives the output path by replacing the extension, e.g. "/data/scan.txt" becomes
     * "/data/scan_toPDF.pdf". A nonzero result from generateA4PDF reports that path; zero, or a
     * name with no dot, reports error 0.
     */
    private void convertTxtToPDF(String inputFile, String savePath) {
        URI inputUri = URI.create(inputFile);
        File file = new File(inputUri.getPath());
        String filename = file.getAbsolutePath();
        int lastExtensionIndex = filename.lastIndexOf(".");
        if (lastExtensionIndex != -1) {
            String outputPath = filename.substring(0, lastExtensionIndex) + "_toPDF" + ".pdf";
            int result = DriveServiceManager.generateA4PDF(inputFile, savePath, outputPath);
            if(result != 0) {
                convertCallbackContext.success(outputPath);
            } else {
                convertCallbackContext.error(0);
            }
        } else {
            convertCallbackContext.error(0);
        }
    }
    /**
     * scaleToFit returns the output path; an empty string or an IOException is reported as error
     * 0.
     */
    private void convertToFitToPaper(String inputFile, String savePath) {
        try {
            String outputPath = DriveServiceManager.scaleToFit(inputFile, savePath);
            if(outputPath != "") {
                convertCallbackContext.success(outputPath);
            } else {
                convertCallbackContext.error(0);
            }
        } catch (IOException e) {
            convertCallbackContext.error(0);
        }
    }
    /**
     * Starts one upload chain per path without waiting for the previous one, so exports can finish
     * in any order.
     */
    private void convertFilesList(List<String> listFiles, String folderId) {
        for (String path : listFiles) {
            URI inputUri = URI.create(path);
            File file = new File(inputUri.getPath());
            String filename = file.getAbsolutePath();
            int lastExtensionIndex = filename.lastIndexOf(".");
            // Set for each file: one without extension has no MIME type, and "_ocr" follows its whole name.
            String mimeType = null;
            // Example for a name with no dot: "/x/scan" becomes "/x/scan_ocr.txt" with the text
            // setting on, or "/x/scan_ocr.docx" with it off.
            String savePath = filename + "_ocr" + (DriveServiceManager.checkTextFormatSettings(this.cordova.getActivity()) ? ".txt" : ".docx");
            // Example: "/x/page.JPG" gives extension "JPG" and MIME type image/jpeg, and with the
            // text setting off its save path is "/x/page_ocr.docx".
            if (lastExtensionIndex != -1) {
                String extension = filename.substring(lastExtensionIndex + 1);
                // Extensions other than jpg, jpeg, pdf, tif and tiff give null, and that null is
                // passed on to uploadFile.
                mimeType = getMimeType(extension);
                Boolean isText = DriveServiceManager.checkTextFormatSettings(this.cordova.getActivity());
                if(isText) {
                    savePath = filename.substring(0, lastExtensionIndex) + "_ocr" + ".txt";
                } else {
                    savePath = filename.substring(0, lastExtensionIndex) + "_ocr" + ".docx";
                }
            }

            convert2OCRFile(file, mimeType, folderId, savePath);
        }
    }

    /**
     * Used by both sign-in and sign-out, so both act on a client that requests the DRIVE_FILE
     * scope and the email address.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(this.cordova.getActivity().getApplicationContext(), signInOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // RESULT_OK with data goes to handleSignInResult; any other result with data sends
                // error 0; a null result sends no reply.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else if(resultData != null) {
                    signInCallbackContext.error(0);
                }
                break;
        }
    }

    /**
     * Turns the returned intent into an account: success sends 1 to the stored sign-in context,
     * failure sends the exception message.
     */
    private void handleSignInResult(Intent resultData){
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Log.d(TAG, "Signed in as " + googleSignInAccount.getEmail());

                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(cordova.getActivity().getApplicationContext());
                        String email = account.getEmail();
                        if (signInCallbackContext != null)
                            signInCallbackContext.success(1);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "Sign in failed");
                        if (signInCallbackContext != null)
                            signInCallbackContext.error(e.getMessage());
                        // Sign in failed
                    }
                });
    }

    /**
     * Needs a signed-in account, otherwise it sends error 0 and stops. It builds a new Drive
     * service and manager for each file and uploads the file to folderId; on success it names the
     * Drive copy after the uploaded file, e.g. "page.jpg" becomes "page_ocr". savePath is final so
     * the listener can pass it on to copyOCRFile.
     */
    public void convert2OCRFile(File file, String mimeType, String folderId, final String savePath) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.cordova.getActivity().getApplicationContext());
        if (account == null) {
            if(ocrCallbackContext != null) {
                ocrCallbackContext.error(0);
            }
            return;
        }
        // The app name string from resources becomes the Drive client's application name.
        Drive driveService = getGoogleDriveService(this.cordova.getActivity().getApplicationContext(), account, this.cordova.getActivity().getResources().getString(R.string.app_name));
        mDriveServiceManager = new DriveServiceManager(driveService);
        mDriveServiceManager.uploadFile(file, mimeType, null, folderId)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileObject>() {
                    @Override
                    public void onSuccess(GoogleDriveFileObject googleDriveFileObject) {
                        Log.d(TAG, "upload file onSuccess: " + new Gson().toJson(googleDriveFileObject));
                        String fileName = googleDriveFileObject.getName();
                        int lastExtensionIndex = fileName.lastIndexOf(".");
                        if (lastExtensionIndex != -1) {
                            copyOCRFile(googleDriveFileObject.getId(), fileName.substring(0, lastExtensionIndex) + "_ocr", MIME_TYPE_GDOC, savePath);
                        } else {
                            copyOCRFile(googleDriveFileObject.getId(), fileName + "_ocr", MIME_TYPE_GDOC, savePath);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "upload file onFailure: " + e.getMessage());
                        if(ocrCallbackContext != null) {
                            ocrCallbackContext.error(e.getMessage());
                        }
                    }
                });

    }
    /**
     * Copies the uploaded file as the given type, creating the manager from the last signed-in
     * account if needed. On success it may delete the upload, then exports the copy to savePath as
     * plain text or Word, depending on the text-format setting.
     */
    public void copyOCRFile(String fileID, String fileName, String mimeType, final String savePath) {
        if(mDriveServiceManager == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.cordova.getActivity().getApplicationContext());
            if (account == null) {
                if(ocrCallbackContext != null) {
                    ocrCallbackContext.error(0);
                }
                return;
            }
            Drive driveService = getGoogleDriveService(this.cordova.getActivity().getApplicationContext(), account, this.cordova.getActivity().getResources().getString(R.string.app_name));
            mDriveServiceManager = new DriveServiceManager(driveService);
        }


        mDriveServiceManager.copyFile(fileID, fileName, mimeType)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileObject>() {
                    @Override
                    public void onSuccess(GoogleDriveFileObject googleDriveFileObject) {
                        Log.d(TAG, "copy file onSuccess: " + new Gson().toJson(googleDriveFileObject));
                        Boolean checkSaveOrg = DriveServiceManager.getSaveOriginalsSettings(cordova.getActivity());
                        Boolean checkSaveDrive = DriveServiceManager.getSaveGoogleDriveSettings(cordova.getActivity());
                        // The uploaded original is kept only when both settings are true; e.g.
                        // save-originals on with save-to-Drive off still deletes it.
                        if(!checkSaveOrg || !checkSaveDrive) {
                            deleteFile(fileID);
                        }
                        Boolean checkFormat = DriveServiceManager.checkTextFormatSettings(cordova.getActivity());
                        if(checkFormat) {
                            exportOCRFile(new File(savePath), googleDriveFileObject.getId(), MIME_TYPE_TEXT);
                        } else {
                            exportOCRFile(new File(savePath), googleDriveFileObject.getId(), EXPORT_TYPE_MS_WORD_DOCUMENT);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "copy file onFailure: " + e.getMessage());
                        if(ocrCallbackContext != null) {
                            ocrCallbackContext.error(e.getMessage());
                        }
                    }
                });

    }
    /**
     * Deletes a Drive file by id. A missing account sends error 0, but the outcome of the delete
     * is only logged and never reaches JavaScript.
     */
    public void deleteFile(String fileID) {
        if(mDriveServiceManager == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.cordova.getActivity().getApplicationContext());
            if (account == null) {
                if(ocrCallbackContext != null) {
                    ocrCallbackContext.error(0);
                }
                return;
            }
            Drive driveService = getGoogleDriveService(this.cordova.getActivity().getApplicationContext(), account, this.cordova.getActivity().getResources().getString(R.string.app_name));
            mDriveServiceManager = new DriveServiceManager(driveService);
        }
        mDriveServiceManager.deleteFolderFile(fileID)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "delete success ");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "delete onFailure: " + e.getMessage());
                    }
                });

    }

    /**
     * Downloads the Drive document into saveFile in the given format, then tidies Drive and
     * updates the batch count. Without save-to-Drive the Docs copy is deleted. With save-to-Drive
     * and text format the copy is deleted and the local text file is uploaded in its place; with
     * Word format the copy is kept.
     */
    public void exportOCRFile(final File saveFile, final String fileID, String exportMimeType) {
        if(mDriveServiceManager == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.cordova.getActivity().getApplicationContext());
            if (account == null) {
                if(ocrCallbackContext != null) {
                    ocrCallbackContext.error(0);
                }
                return;
            }
            Drive driveService = getGoogleDriveService(this.cordova.getActivity().getApplicationContext(), account, this.cordova.getActivity().getResources().getString(R.string.app_name));
            mDriveServiceManager = new DriveServiceManager(driveService);
        }

        mDriveServiceManager.exportFile(saveFile, fileID, exportMimeType)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Boolean checkSaveDrive = DriveServiceManager.getSaveGoogleDriveSettings(cordova.getActivity());
                        if(!checkSaveDrive) {
                            deleteFile(fileID);
                        } else {
                            Boolean enableText = DriveServiceManager.checkTextFormatSettings(cordova.getActivity());
                            if (enableText) {
                                deleteFile(fileID);
                                // The folder id is an empty string here, and the returned task has
                                // no listeners, so its result is neither awaited nor reported.
                                mDriveServiceManager.uploadFile(saveFile, MIME_TYPE_TEXT, null, "");
                            }
                        }
                        String output = saveFile.getAbsolutePath();
                        outputFiles.add(output);
                        // Example: a batch of three files starts at 3, and the third successful
                        // export brings it to 0 and sends a JSON array of three paths in
                        // completion order.
                        completeNum--;
                        Log.d(TAG, "export success " + completeNum);
                        if(ocrCallbackContext != null) {
                            if(completeNum <= 0)
                            {
                                Log.d(TAG, "export success callback");
                                // Clears batch state before replying, so the next convertToOCRFile
                                // call starts from a fresh list and zero count.
                                listFiles = null;
                                completeNum = 0;
                                Gson gson = new Gson();
                                String outputStr = gson.toJson(outputFiles);
                                ocrCallbackContext.success(outputStr);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Any export failure sends the exception message through the stored OCR
                        // context, and completeNum is not decremented.
                        Log.d(TAG, "export onFailure: " + e.getMessage());
                        if(ocrCallbackContext != null) {
                            ocrCallbackContext.error(e.getMessage());
                        }
                    }
                });

    }

    /**
     * Builds a Drive client whose OAuth2 credential is limited to the DRIVE_FILE scope and bound
     * to the given account, using the Android HTTP transport and Gson for JSON.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName(appName)
                .build();
    }

    /**
     * Maps an extension to an upload MIME type, e.g. "Tiff" to image/tiff and "PDF" to
     * application/pdf; "txt" and any other extension give null.
     */
    private String getMimeType(String extension) {
        if(extension.equalsIgnoreCase(EXT_TYPE_JPG) || extension.equalsIgnoreCase(EXT_TYPE_JPEG)) {
            return MIME_TYPE_JPG;
        } else if(extension.equalsIgnoreCase(EXT_TYPE_PDF)) {
            return  MIME_TYPE_PDF;
        } else if(extension.equalsIgnoreCase(EXT_TYPE_TIF) || extension.equalsIgnoreCase(EXT_TYPE_TIFF)) {
            return MIME_TYPE_TIF;
        }
        return  null;
    }

    /**
     * Stores the given ssid through DriveServiceManager; reports "1" on success, or "0" through
     * error.
     */
    private void addScanTextExtraction(CallbackContext callbackContext, String ssid) {
        Boolean result = DriveServiceManager.addScanTextExtraction(this.cordova.getActivity(), ssid);
        if(result) {
            callbackContext.success("1");
        } else {
            callbackContext.error("0");
        }

    }
    /**
     * Both answers go through success, so a false check reaches JavaScript as "0" rather than as
     * an error.
     */
    private void checkScanTextExtraction(CallbackContext callbackContext, String ssid) {
        Boolean result = DriveServiceManager.checkScanTextExtraction(this.cordova.getActivity(), ssid);
        if(result) {
            callbackContext.success("1");
        } else {
            callbackContext.success("0");
        }
    }
    /**
     * Removes the given ssid; reports "1" on success, or "0" through error.
     */
    private void removeScanTextExtraction(CallbackContext callbackContext, String ssid) {
        Boolean result = DriveServiceManager.removeScanTextExtraction(this.cordova.getActivity(), ssid);
        if(result) {
            callbackContext.success("1");
        } else {
            callbackContext.error("0");
        }
    }
}
