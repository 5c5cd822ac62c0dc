/*
 * Turns the intent that launched the host activity into a start mode (Normal, Web, Print or Scan)
 * and returns results as JSON strings with an "errorCode" entry. It also copies shared URIs and
 * shared text into a caller-given directory, and builds intents for sharing, viewing or picking
 * content that a host listener launches for a result. initialize must run first, because it fills
 * mMode, mUrl, mPlainText and mFileList. getAppStartMode and getSharedContents then read those
 * fields. Copies get unique numeric file names on disk, and each one's display name is kept in a
 * ContentHolder.
 */
package com.dalvolor.osnativefuncs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import nl.xservices.plugins.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSNativeFuncs {

    /**
     * Result codes returned directly as ints or as the "errorCode" value in the JSON strings. Zero
     * and CANCELED are non-negative, and the errors are negative.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_CANCELED = 2;
    public static final int RESULT_CODE_PARAM_ERROR = -1;
    public static final int RESULT_CODE_UNKNOWN_ERROR = -2;
    public static final int RESULT_CODE_APP_START_ERROR = -3;
    public static final int RESULT_CODE_OTHER_ERROR = -6;

    /**
     * Among these keys and mode values, initialize and getAppStartMode write "mode", "errorCode",
     * "appname" and "url". getSharedContents writes "SharedContents" with "path" and "name" per
     * item. intentContents reads the "path" array from its argument.
     */
    public static String JSON_KEY_MODE = "mode";
    public static String JSON_KEY_RESULT = "errorCode";
    public static String JSON_KEY_MODE_NORMAL = "Normal";
    public static String JSON_KEY_MODE_WEB = "Web";
    public static String JSON_KEY_MODE_PRINT = "Print";
    public static String JSON_KEY_MODE_SCAN = "Scan";
    public static String JSON_KEY_URL = "url";
    public static String JSON_KEY_SENDFROM_APPNAME = "appname";
    public static String JSON_KEY_SHAREDCONTENT = "SharedContents";
    public static String JSON_KEY_SHAREDCONTENT_PATH = "path";
    public static String JSON_KEY_SHAREDCONTENT_NAME = "name";
    public static String JSON_KEY_WEB_CAPTURE = "CaptureImage";
    public static String JSON_KEY_WEB_TITLE = "page_title";
    public static String JSON_KEY_WEB_CONTENT = "contents";
    public static String JSON_KEY_WEB_PATH = "path";
    public static String JSON_KEY_WEB_NAME = "name";
    public static String JSON_KEY_WEB_IMAGE = "images";
    public static String JSON_KEY_WEB_PAPER_SIZE_DEF_A4 = "isA4_default_paperSize_setting";
    public static String JSON_KEY_WEB_NFC_TAG = "ExternalNfcTag";
    public static String JSON_KEY_WEB_NFC_TAG_ID = "ExternalTagId";
    public static String JSON_KEY_WEB_NFC_TAG_DEC_DATA = "ExternalDecryptData";
    public static String JSON_KEY_WEB_NFC_ANALYZE_RESULT = "ExternalAnalyzeResult";

    public static String JSON_KEY_WEB_ITEM_TITLE = "title";
    public static String JSON_KEY_WEB_ITEM_ALL_LBL = "all_pages_label";
    public static String JSON_KEY_WEB_ITEM_DISP_LBL = "display_label";
    public static String JSON_KEY_WEB_ITEM_ONE_LBL = "one_page_label";
    public static String JSON_KEY_WEB_ITEM_TRGT_LBL = "print_target_label";
    public static String JSON_KEY_WEB_ITEM_OK_BTN = "ok_button";
    public static String JSON_KEY_WEB_ITEM_CSL_DLG_BTN = "msg_cancel_button";
    public static String JSON_KEY_WEB_ITEM_PRG_MSG = "progress_msg";
    public static String JSON_KEY_WEB_ITEM_CSL_DLG_MSG = "msg_cancelling";
    public static String JSON_KEY_WEB_ITEM_CSLD_DLG_MSG = "msg_cancelled";
    public static String JSON_KEY_WEB_ITEM_ERR_MSG = "error_msg";
    public static String JSON_KEY_WEB_ITEM_LMT_MSG = "one_page_over_msg";
    public static String JSON_KEY_WEB_ITEM_DLG_BTN = "msg_ok_button";

    /**
     * Request codes passed to the listener with each launched intent, so the host can tell which
     * request a returned activity result belongs to.
     */
    public static final int SAVE_CODE = 1;
    public static final int PREVIEW_CODE = 2;
    public static final int SELECT_PRINT_CODE = 3;
    public static final int SELECT_PHOTO_CODE = 4;
    public static final int CAPTURE_WEBPAGE_CODE = 5;
    /**
     * Extra keys under which previewWebPage passes the caption JSON text and the capture file
     * path.
     */
    public static String EXTRA_JSON_KEY_WEB_CAPTION = "com.dalvolor.osnativefuncs.web_caption";
    public static String EXTRA_JSON_KEY_CAP_PATH = "com.dalvolor.osnativefuncs.capture_path";

    private Activity mActivity = null;
    /**
     * Action of the launching intent, set by initialize, or null if there was no intent.
     */
    public String mAction;
    private OSNativeFuncsListener mListener = null;
    private String mMode;
    private String mPlainText;
    private String mUrl;
    /**
     * Source URIs collected by initialize and copied by getSharedContents. It can hold null
     * entries from clip items without a URI.
     */
    ArrayList<Uri> mFileList = new ArrayList<Uri>();

    public OSNativeFuncs( Activity activity, OSNativeFuncsListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The returned JSON always carries errorCode 0. The outcome is the fields it sets, which
     * getAppStartMode and getSharedContents read later.
     */
    public String initialize () {
        Intent intent;
        String charSeq;
        Map map = new HashMap();
        map.put(JSON_KEY_RESULT, 0);

        intent = mActivity.getIntent(); 
        if (intent != null) {
            mAction = intent.getAction();

            // Another app requesting content through ACTION_GET_CONTENT or ACTION_PICK gives Scan
            // mode. SEND, SEND_MULTIPLE and VIEW give Print or Web, and any other action gives
            // Normal.
            if (!Intent.ACTION_GET_CONTENT.equals(mAction) && !Intent.ACTION_PICK.equals(mAction)){
                if (Intent.ACTION_SEND.equals((mAction)) ||
                        Intent.ACTION_SEND_MULTIPLE.equals(mAction) ||
                        Intent.ACTION_VIEW.equals(mAction)){
                    mMode = JSON_KEY_MODE_PRINT;
                    // Objects.toString with a null default keeps a missing EXTRA_TEXT as null
                    // rather than the string "null", so TextUtils.isEmpty catches it.
                    charSeq = Objects.toString(intent.getCharSequenceExtra(Intent.EXTRA_TEXT), null);
                    if (!TextUtils.isEmpty(charSeq)){
                        // Text starting with "http" switches to Web mode and is kept as the URL.
                        // No attachments are collected in this branch, so getSharedContents finds
                        // nothing to save.
                        if (charSeq.startsWith("http") || charSeq.startsWith("https")){
                            mMode = JSON_KEY_MODE_WEB;
                            mUrl = charSeq;
                        } else {
                            // Non-URL text stays in Print mode. The text is kept so
                            // getSharedContents can write it out, and attachments are still
                            // collected below.
                            mPlainText = charSeq;

                            // A data URI, when present, is used alone. Otherwise every clip item's
                            // URI is collected.
                            if (intent.getData() != null){
                                Uri uri = intent.getData();
                                if (uri != null) {
                                    mFileList.add(uri);
                                }
                            } else {
                                ClipData clipData = intent.getClipData();
                                ClipData.Item item;
                                Uri uri;
                                int itemCnt;
                                if (clipData != null){
                                    itemCnt = clipData.getItemCount();
                                    for (int cnt = 0; cnt < itemCnt; cnt++) {
                                        item = clipData.getItemAt(cnt);
                                        if (item != null) {
                                            uri = item.getUri();
                                            // A text-only clip item yields a null URI that is
                                            // still added. uriToFileSave returns null for it, so
                                            // it is skipped later.
                                            mFileList.add(uri);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (intent.getData() != null){
                            Uri uri = intent.getData();
                            if (uri != null) {
                                mFileList.add(uri);
                            }
                        } else {
                            ClipData clipData = intent.getClipData();
                            ClipData.Item item;
                            Uri uri;
                            int itemCnt;
                            if (clipData != null){
                                itemCnt = clipData.getItemCount();
                                for (int cnt = 0; cnt < itemCnt; cnt++) {
                                    item = clipData.getItemAt(cnt);
                                    if (item != null) {
                                        uri = item.getUri();
                                        mFileList.add(uri);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    mMode = JSON_KEY_MODE_NORMAL;
                }
            } else {
                mMode = JSON_KEY_MODE_SCAN;
            }
        } else {
            mMode = JSON_KEY_MODE_NORMAL;
        }

        return new JSONObject(map).toString();
    }

    /**
     * The calling activity is only known when this activity was started for a result. Without it,
     * "appname" is left out. mMode is null if initialize hasn't run.
     */
    public String getAppStartMode() {
        Map map = new HashMap();
        map.put(JSON_KEY_RESULT, RESULT_CODE_SUCCESS);
        map.put(JSON_KEY_MODE, mMode);

        ComponentName componentName = mActivity.getCallingActivity();
        if(componentName != null) {
            String strStartFrom = componentName.getClassName();
            if (!TextUtils.isEmpty(strStartFrom)) {
                map.put(JSON_KEY_SENDFROM_APPNAME, strStartFrom);
            }
        }

        if (JSON_KEY_MODE_WEB.equals(mMode)) {
            map.put(JSON_KEY_URL, mUrl);
        }

        return new JSONObject(map).toString();
    }

    public String getSharedContents(String savePath) {
        Map map = new HashMap();
        // Starts as OTHER_ERROR, and every early return except the empty-path check keeps that
        // code.
        map.put(JSON_KEY_RESULT, RESULT_CODE_OTHER_ERROR);
        ContentHolder contentHolder = null;
        List<ContentHolder> savedFiles = new ArrayList<ContentHolder>();

        if (TextUtils.isEmpty(savePath)){
            map.put(JSON_KEY_RESULT, RESULT_CODE_PARAM_ERROR);
            return new JSONObject(map).toString();
        }

        // No collected URIs and no shared text means there is nothing to save.
        if (mFileList.size() == 0){
            if (mPlainText == null) {
                return new JSONObject(map).toString();
            }
        }

        if (mFileList.size() != 0) {
            for (Uri uri : mFileList) {
                try {
                    // savedFiles is passed so duplicate names and URIs can be detected. A null
                    // return skips that URI, but any thrown exception aborts the whole call with
                    // OTHER_ERROR, even if earlier files were already copied.
                    contentHolder = uriToFileSave(savePath, uri, savedFiles);
                    if (contentHolder != null) {
                        savedFiles.add(contentHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new JSONObject(map).toString();
                }
            }
        }

        if (mPlainText != null){
            try{
                // The text is listed under the name "plainText.txt", while its file on disk gets a
                // numeric name such as "0.txt".
                contentHolder = stringToFileSave(savePath, "plainText.txt");
                if (contentHolder != null){
                    savedFiles.add(contentHolder);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new JSONObject(map).toString();
            }
        }

        // Returns OTHER_ERROR if every source was skipped, for example all app-private or all
        // duplicates.
        if (savedFiles.size() == 0) {
            return new JSONObject(map).toString();
        }

        map.put(JSON_KEY_RESULT, RESULT_CODE_SUCCESS);
        List<Map<String, String>> sendList = new ArrayList<Map<String, String>>();
        for (ContentHolder content : savedFiles) {
            Map<String, String> item = new HashMap<String, String>();
            // Each entry pairs the absolute path of the copy with the display name, for example
            // {"path":"/dir/0.jpg","name":"photo.jpg"}.
            item.put(JSON_KEY_SHAREDCONTENT_PATH, content.file.getAbsolutePath());
            item.put(JSON_KEY_SHAREDCONTENT_NAME, content.name);
            sendList.add(item);
        }

        map.put(JSON_KEY_SHAREDCONTENT, sendList);
        return new JSONObject(map).toString();
    }

    /**
     * Returns PARAM_ERROR for null input, OTHER_ERROR if intentContents throws (for example when
     * the "path" array is missing), and APP_START_ERROR without a listener. SUCCESS only means the
     * intent was handed to the listener.
     */
    public int saveContents(JSONObject jsonObject) {
        int ret = RESULT_CODE_SUCCESS;
        if (jsonObject == null) {
            return RESULT_CODE_PARAM_ERROR;
        }
        Intent intent = null;

        try {
            intent = intentContents(jsonObject, SAVE_CODE);
        } catch (Exception e) {
            return RESULT_CODE_OTHER_ERROR;
        }

        if (intent != null && mListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A VmPolicy built with no detections enabled replaces the process-wide policy
                // before launching. The policy stays in effect after this method returns.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                mListener.callStartActivityForResult(intent, SAVE_CODE);
            } else {
                mListener.callStartActivityForResult(intent, SAVE_CODE);
            }
        } else {
            ret = RESULT_CODE_APP_START_ERROR;
        }

        return ret;
    }

    /**
     * Same flow as saveContents, with an ACTION_VIEW intent and PREVIEW_CODE. The VM policy is not
     * changed here.
     */
    public int previewContent(JSONObject jsonObject) {
        int ret = RESULT_CODE_SUCCESS;
        if (jsonObject == null) {
            return RESULT_CODE_PARAM_ERROR;
        }

        Intent intent = null;

        try {
            intent = intentContents(jsonObject, PREVIEW_CODE);
        } catch (Exception e) {
            return RESULT_CODE_OTHER_ERROR;
        }

        if (intent != null && mListener != null) {
            mListener.callStartActivityForResult(intent, PREVIEW_CODE);
        } else {
            ret = RESULT_CODE_APP_START_ERROR;
        }

        return ret;
    }

    /**
     * Asks any content provider app for files of any type, allowing multiple selection. The choice
     * comes back to the host as the activity result for SELECT_PRINT_CODE.
     */
    public int selectPrintContents() {
        int ret = RESULT_CODE_SUCCESS;
        Intent intent = new Intent();
        intent.setType("*/*");   
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); 
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (mListener != null) {
            mListener.callStartActivityForResult(intent, SELECT_PRINT_CODE);
        } else {
            ret = RESULT_CODE_APP_START_ERROR;
        }
        return ret;
    }

    /**
     * Same as selectPrintContents but limited to image types, with the result returned under
     * SELECT_PHOTO_CODE.
     */
    public int selectPhotoContents() {
        int ret = RESULT_CODE_SUCCESS;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); 
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (mListener != null) {
            mListener.callStartActivityForResult(intent, SELECT_PHOTO_CODE);
        } else {
            ret = RESULT_CODE_APP_START_ERROR;
        }
        return ret;
    }

    public int previewWebPage(String filePath, String targetUrl, JSONObject jsonObject){
        int ret = RESULT_CODE_SUCCESS;
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(targetUrl) || jsonObject == null){
            return RESULT_CODE_PARAM_ERROR;
        }

        // The URL is parsed without checks and becomes the intent data. The caption JSON travels
        // as its string form, and filePath is passed unchanged.
        Uri uri = Uri.parse(targetUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(mActivity.getApplicationContext(), PrintRangeSettingActivity.class);
        intent.putExtra(EXTRA_JSON_KEY_WEB_CAPTION, jsonObject.toString());
        intent.putExtra(EXTRA_JSON_KEY_CAP_PATH, filePath);

        if (mListener != null) {
            mListener.callStartActivityForResult(intent, CAPTURE_WEBPAGE_CODE);
        } else {
            ret = RESULT_CODE_APP_START_ERROR;
        }
        return ret;
    }

    /**
     * Tries to resolve a URI to a real file-system path, returning "" when it can't. Any
     * exception, such as a non-numeric downloads id or a SecurityException from a query, is
     * logged, and the value reached so far is returned.
     */
    private String getFilePathFromUri(Uri uri) {
        String result = "";
        String scheme;
        String id;
        String[] split;

        try {
            scheme = uri.getScheme();

            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // The "_data" column is tried first for every content URI. Document-provider URIs
                // fall through to the per-provider lookups below when it gives nothing.
                result = getDataColumn(mActivity.getApplicationContext(), uri, null, null);

                if (TextUtils.isEmpty(result)) {
                    if (isExternalStorageDocument(uri)) {
                        id = getDocumentId(uri);
                        if (TextUtils.isEmpty(id)) return result;
                        // A document id such as "primary:DCIM/a.jpg" splits into "primary" and
                        // "DCIM/a.jpg", giving the external storage directory plus "/DCIM/a.jpg".
                        // Ids for other volumes leave the result empty.
                        split = id.split(":");
                        if ("primary".equalsIgnoreCase(split[0])) {
                            result = Environment.getExternalStorageDirectory() + File.separator + split[1];
                        }
                    } else if (isDownloadsDocument(uri)) {
                        id = getDocumentId(uri);
                        if (TextUtils.isEmpty(id)) return result;
                        // The downloads document id must parse as a long and is appended to the
                        // public downloads URI. Otherwise Long.valueOf throws, and the outer catch
                        // returns "".
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                        result = getDataColumn(mActivity.getApplicationContext(), contentUri, null, null);
                    } else if (isMediaDocument(uri)) {
                        id = getDocumentId(uri);
                        if (TextUtils.isEmpty(id)) return result;
                        // An id such as "image:42" becomes the selection _id=42. The query always
                        // runs against the external images collection, whatever the prefix.
                        split = id.split(":");

                        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        final String selection = "_id=?";
                        final String[] selectionArgs = new String[]{
                                split[1]
                        };

                        result = getDataColumn(mActivity.getApplicationContext(), contentUri, selection, selectionArgs);
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                // For file URIs, the path is decoded directly from the URI, so "%20" becomes a
                // space.
                result = Uri.decode(uri.getEncodedPath());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the first row's "_data" value, or "" when the query yields no cursor or no rows.
     * getString can return null for a null column. A missing column is caught and gives "", while
     * other exceptions propagate to getFilePathFromUri.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        String ret = "";

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                ret = cursor.getString(index);
            }
            return ret;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * For a URI whose path is "/document/primary:DCIM", the segments are ["document",
     * "primary:DCIM"], and "primary:DCIM" is returned. A path that isn't shaped like a document
     * throws, which getFilePathFromUri's catch absorbs.
     */
    private String getDocumentId(Uri uri) {
        final List<String> paths = uri.getPathSegments();
        if (paths == null) return "";

        if (paths.size() < 2) {
            throw new IllegalArgumentException("Not a document: " + uri);
        }
        if (!"document".equals(paths.get(0))) {
            throw new IllegalArgumentException("Not a document: " + uri);
        }
        return paths.get(1);
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the provider, falling back to "" when there is no
     * row or the query fails.
     */
    private String getFilenameFromUri(Uri uri, ContentResolver contentResolver) {
        String result = "";
        Cursor cursor = null;
        
        try {   
            cursor = contentResolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        
            if ( cursor != null && cursor.moveToFirst() ) {   
                result = cursor.getString( cursor.getColumnIndexOrThrow( OpenableColumns.DISPLAY_NAME ) );   
            }   
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * File URIs count as private when their canonical path is the app's data directory or lies
     * inside it. Canonical paths resolve ".." and symlinks before the prefix test. An empty path
     * or an IOException also counts as private. Content URIs count as private when their authority
     * starts with this app's package name followed by a dot.
     */
    private boolean isAppPrivateUri(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return true;
            }
            try {
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(mActivity.getApplicationInfo().dataDir).getCanonicalPath();
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            return authority != null && authority.startsWith(mActivity.getPackageName() + ".");
        }
        return false;
    }

    /**
     * Copies one source URI into savePath. It returns a holder with the source URI, the display
     * name and the copied file, or null when the URI is null or private, can't be opened, has no
     * usable name, duplicates an earlier entry, or the copy fails. The display name is taken from
     * the real path's last segment, then the provider's display name, then the URI path's last
     * segment.
     */
    public ContentHolder uriToFileSave(String savePath, Uri uri, List<ContentHolder> savedFiles) {
        String fileName = "";
        String path;
        File destFile = null;
        ContentResolver contentResolver = mActivity.getContentResolver();
        InputStream inputStream = null;
        ContentHolder savedContent = new ContentHolder();

        if (TextUtils.isEmpty(savePath)) {
            return null;
        }

        if (uri == null) {
            return null;
        }
        // This check comes before any stream is opened, so the app's own files and provider
        // content are never copied.
        if (isAppPrivateUri(uri)) {
            return null;
        }
        savedContent.uri = uri;

        try {
            inputStream = contentResolver.openInputStream(uri);

            if (inputStream == null) {
                return null;
            }

            path = getFilePathFromUri(uri);

            if (TextUtils.isEmpty(path)){
                fileName = getFilenameFromUri(uri, mActivity.getApplicationContext().getContentResolver());

                if (TextUtils.isEmpty(fileName)){
                    path = uri.getPath();
                    if (TextUtils.isEmpty(path)) {
                        // The stream is closed by hand on each early return, because these returns
                        // come before the finally that closes it.
                        inputStream.close();
                        return null;
                    }
                    fileName = getFileName(path);
                }
            } else {
                fileName = getFileName(path);
            }

            if(!TextUtils.isEmpty(fileName)) {
                // A name equal to an earlier entry's is skipped when the source URI matches too.
                // Otherwise it is renamed. For example, "a.jpg" from a different URI becomes
                // "a.jpg_" plus a millisecond timestamp, and that new name is compared with the
                // remaining entries.
                for (int cnt = 0; cnt < savedFiles.size(); cnt++) {
                    ContentHolder savedFile = savedFiles.get(cnt);
                    boolean isSameUri = savedFile.uri.equals(uri);
                    boolean isSameFileName = fileName.equals(savedFile.name);

                    if (isSameFileName) {
                        if (isSameUri) {
                            inputStream.close();
                            return null;
                        }
                        fileName = addIndexFileName(fileName, savedFiles);
                    }
                }
            }
            savedContent.name = fileName;

            try {
                // The disk name is numeric and keeps only the extension, for example "3.jpg" when
                // 0 to 2 already exist. The display name stays in the holder. A failure to create
                // the file is only logged; opening the stream below then fails and returns null.
                destFile = new File(savePath, createTempFileName(savePath, fileName));
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                if (destFile != null) {
                    FileOutputStream outputStream = new FileOutputStream(destFile);
                    int length;
                    try {
                        byte[] bytes = new byte[2097152]; // 2MB以下にする
                        length = inputStream.read(bytes);
                        while (length != -1) {
                            // read returns at most the buffer length. A full read writes the whole
                            // array, which equals writing the bytes 0 to length.
                            if (length < 2097152) {
                                outputStream.write(bytes, 0, length);
                            } else {
                                outputStream.write(bytes);
                            }
                            length = inputStream.read(bytes);
                        }
                    } catch (IOException e) {
                        // A read or write failure during the copy leaves a partial file, which
                        // is not reported as saved.
                        e.printStackTrace();
                        return null;
                    } finally {
                        outputStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                inputStream.close();
            }

        } catch (FileNotFoundException e) {
            // Thrown when openInputStream can't open the source, or when the copy can't be opened
            // for writing.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // destFile is set only after the copy has finished, so callers get either a complete
        // holder or null.
        savedContent.file = destFile;
        return savedContent;
    }

    /**
     * Counts up from 0 and returns the first name, counter plus the original extension, that
     * doesn't exist in filePath. For example, "photo.JPG" with "0.JPG" present gives "1.JPG". A
     * name with no dot, or a null name, gives a bare number such as "0".
     */
    private String createTempFileName(String filePath, String fileName) {
        String sub;
        Integer cnt = 0;
        String tempfileName = "";
        String suffix = "";
        boolean exists = true;

        if (fileName != null){
            int pos;
            pos = fileName.lastIndexOf(".");
            if (pos >= 0){
                suffix = fileName.substring(pos);
            }
        }

        while (exists) {
            sub = cnt.toString();
            cnt = cnt + 1;
            tempfileName = sub + suffix;
            File file  = new File(filePath, tempfileName);
            if (!file.exists()){
                exists = false;
            }
        }

        return tempfileName;
    }

    @SuppressLint("DefaultLocale")
    private String getMimeType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        String retMime = null;
        String extension = null;

        File file = new File(filePath);
        if (file.exists()){
            String fname = file.getName();

            if(!TextUtils.isEmpty(fname)){
                int pos = fname.lastIndexOf('.');
                if (pos >= 0) {
                    fname = fname.substring(pos + 1);
                    extension = fname;
                } else {
                    extension = null;
                }
                if (!TextUtils.isEmpty(extension)) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    extension = extension.toLowerCase();
                    retMime = mime.getMimeTypeFromExtension(extension);
                }
            }
            if(TextUtils.isEmpty(retMime)) {
                retMime = "*/*";
            }
        }

        return retMime;
    }

    /**
     * Writes mPlainText using the platform default charset to a numerically named file, and
     * reports sourcefileName as its name. A null mPlainText throws inside the outer try, so null
     * is returned. An IOException while writing is only logged, and the holder is still returned.
     */
    public ContentHolder stringToFileSave(String savePath, String sourcefileName) {
        String fileName = "";
        File destFile = null;
        ContentHolder savedContent = new ContentHolder();

        if (TextUtils.isEmpty(savePath)) {
            return null;
        }

        fileName = sourcefileName;

        savedContent.name = fileName;

        try {
            destFile = new File(savePath, createTempFileName(savePath, fileName));
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (destFile != null) {
                FileOutputStream outputStream = new FileOutputStream(destFile);
                try {
                    outputStream.write(mPlainText.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        savedContent.file = destFile;
        return savedContent;
    }

    /**
     * Turns each local path in the "path" array into a content URI from the app's FileProvider,
     * using the authority package name plus ".sharing.provider". A missing "path" key makes
     * getJSONArray throw, and the caller turns that into OTHER_ERROR. An empty array returns an
     * intent with no action or data.
     */
    private Intent intentContents (JSONObject jsonObject, int code) throws Exception {
        Intent intent = new Intent();

        JSONArray jsonArray = jsonObject.getJSONArray(JSON_KEY_WEB_PATH);
        if (jsonArray != null) {
            int itemCnt = jsonArray.length();
            if (itemCnt > 0) {
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                String uriStr = jsonArray.getString(0);
                if (itemCnt == 1) {
                    Uri uri = uriStr == null ? null : Uri.fromFile(new File(uriStr));
                    // The path goes through a file URI and back to a File, then FileProvider
                    // builds the shareable content URI. A path outside the provider's configured
                    // roots makes getUriForFile throw.
                    uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".sharing.provider", new File(uri.getPath()));

                    if (uri != null) {
                        uriList.add(uri);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                } else {
                    for (int ii = 0; ii < itemCnt; ii++) {
                        String itemStr = jsonArray.getString(ii);
                        Uri uri = itemStr == null ? null : Uri.fromFile(new File(itemStr));
                        uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".sharing.provider", new File(uri.getPath()));

                        uriList.add(uri);
                    }
                    // Several files are passed as an ArrayList under EXTRA_STREAM, which
                    // SEND_MULTIPLE expects. A single file is passed as one Parcelable.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }
                // SAVE_CODE sends through SEND or SEND_MULTIPLE depending on the count, and
                // PREVIEW_CODE views with ACTION_VIEW. Any other code leaves the action unset.
                if (code == SAVE_CODE) {
                    if (itemCnt == 1) {
                        intent.setAction(Intent.ACTION_SEND);
                    } else {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                } else if (code == PREVIEW_CODE) {
                    intent.setAction(Intent.ACTION_VIEW);
                }

                // The MIME type is taken from the first file
                String type = getMimeType(uriStr);
                // getMimeType returns null if the first file doesn't exist, so the type can be
                // null here.
                intent.setDataAndType(uriList.get(0), type);
            }
        }

        return intent;
    }

    /**
     * Splits on the separator and keeps the last piece. For example, "/storage/x/a.jpg" gives
     * "a.jpg", and "dir/" gives "dir", because split drops trailing empty strings. A string made
     * only of separators splits to nothing, leaving the stripped value "".
     */
    private String getFileName(String pathandname){
        if (TextUtils.isEmpty(pathandname)) {
            return null;
        }
        String ret = pathandname.replaceAll(File.separator, "");
        try {
            String[] strArray = pathandname.split(File.separator);
            if (strArray != null && strArray.length > 0) {
                ret = strArray[strArray.length - 1];
            }
        }catch (PatternSyntaxException e){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz". A string with no dot is
     * returned whole.
     */
    private String getSuffix(String pathandname) {
        if (TextUtils.isEmpty(pathandname)) {
            return null;
        }

        String suffix = pathandname;

        int dotIndex = suffix.lastIndexOf(".");
        if (dotIndex != -1) {
            suffix = suffix.substring(dotIndex+1);
        }

        return suffix;
    }

    /**
     * Removes the last extension, so "a.b.c" gives "a.b". Names with no dot, or whose only dot is
     * the first character such as ".profile", are returned unchanged.
     */
    private String removeFileExtension(String pathandname) {
        if (TextUtils.isEmpty(pathandname)) {
            return null;
        }

        int dotIndex = pathandname.lastIndexOf('.');
        return (dotIndex == -1) ? pathandname : (dotIndex == 0) ? pathandname : pathandname.substring(0, dotIndex);
    }

    private String addIndexFileName(String filename, List<ContentHolder> checklist) {
        String newfile = null;
        String suffix = null;
        String parent = null;
        boolean exists = true;
        int pathpos = -1;
        int suffixpos = -1;

        File inputfile = new File(filename);
        if (filename.contains(File.separator)) {
            pathpos = filename.lastIndexOf(File.separator);
        }
        if (filename.contains(".")) {
            suffixpos = filename.lastIndexOf(".");
        }

        // The extension is split off only when a separator comes before the last dot. "dir/a.jpg"
        // becomes "dir/a_" plus a timestamp plus ".jpg", while a bare "a.jpg" gets the timestamp
        // after ".jpg".
        if (pathpos > 0 && pathpos < suffixpos) {
            parent = filename.substring(0, suffixpos);
            suffix = filename.substring(suffixpos);
            filename = parent;
        }

        // Append a timestamp until the name collides with neither a listed file nor an existing one
        while (exists) {
            newfile = filename + "_" + System.currentTimeMillis();
            if (suffix != null) {
                newfile = newfile + suffix;
            }
            boolean flag = false;
            if (checklist != null) {
                for (int cnt = 0; cnt < checklist.size(); cnt++) {
                    // With a checklist, candidates are compared only with the saved copies' full
                    // paths, and file existence is checked only when the checklist is null.
                    String name = checklist.get(cnt).file.getPath();
                    if (newfile.equals(name)) {
                        flag = true;
                        break;
                    }
                }
            } else {
                inputfile = new File(newfile);
                flag = inputfile.exists();
            }
            if (!flag) {
                break;
            }
        }
        return newfile;
    }

    /**
     * Result of one saved item. file is the copy in the save directory, name is the display name
     * reported to callers, and uri is the source, which stays null for saved text.
     */
    public class ContentHolder {
        public File file;
        public String name;
        public Uri uri;
    }

    /**
     * Implemented by the host to launch an intent for a result. code is one of the request-code
     * constants, so the host can dispatch the result that comes back.
     */
    public interface  OSNativeFuncsListener {
        void callStartActivityForResult(Intent intent, int code);
    }

}
