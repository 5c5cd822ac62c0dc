/*
 * Lists, deletes, searches and copies files on SMB shares through jcifs, and downloads or uploads
 * whole folder trees. Listing, deleting, preview copying and searching each run their blocking SMB
 * work on a new single-thread executor, then post the outcome to the main looper, where the
 * listener set by the matching setter is called. Downloads and uploads walk one folder at a time:
 * a walk starts a thread for each file it holds and queues subfolders in listFolder or
 * listUploadFolder, and when the walk's result reaches the main thread, the next queued folder is
 * taken. Completion rests on counters: each started unit bumps countFileDownLoad or countFileCopy,
 * and each finished unit calls CountDownload or CountUpLoad, which report success once finish
 * catches up. Static cancel and error flags are shared by every instance; the copy loops check
 * them before each chunk and the walks check them between entries, so setting one stops work
 * already running.
 */
package com.dalvolor.smb.smb.smb;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvolor.smb.smb.model.DownloadFileHolder;
import com.dalvolor.smb.smb.model.DownloadFolderHolder;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.model.SMBFile;
import com.dalvolor.smb.smb.model.UploadToShareFoler;
import com.dalvolor.smb.smb.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SMBAuthentication {

    /**
     * Static, so shared by every instance and every running transfer. This class sets the error
     * flags but never clears them; SMBProxy clears them, with the cancel flags, when a download or
     * an upload starts.
     */
    public static boolean is_cancel_download_file;
    public static boolean is_cancel_upload_file;
    /**
     * Set on any upload failure; it stops the chunk loops and folder walks, and it keeps
     * CountUpLoad from reporting success.
     */
    public static boolean is_error_upload_file;
    public static boolean is_error_download_file;
    /**
     * Executor of the latest download walk; each walk overwrites it. A walk that starts while a
     * cancel or error flag is set shuts down whichever executor is stored here.
     */
    private ExecutorService mExecutorService;
    /**
     * Main-looper handler, replaced by each download walk, that carries that walk's result back to
     * the main thread.
     */
    private Handler mHandler;
    /**
     * Set by a failed listing in doInBackgroundAuthen or doInBackgroundGetList. When a listener is
     * set, the main-thread post in authen or getList reports the error and sets this back to
     * false, so the next listing starts clear.
     */
    public static boolean is_authentication_error;
    private OnCopySuccess mOnCopySuccess;
    private OnDeleteFilesSMB mOnDeleteSuccess;
    private OnResult mOnResult;
    public static final String TAG = "SMBAuthentication";
    /**
     * Subfolders waiting to be downloaded, each carrying its local target in mFolderPath. They are
     * taken first in, first out, one per finished folder. Folder walks of several selected folders
     * add to it from their own threads.
     */
    private List<DownloadFileHolder> listFolder = Collections.synchronizedList(new ArrayList<>());
    /**
     * Local subfolders waiting to be uploaded, taken first in, first out on the main thread after
     * each walk; each holder keeps the local folder and the SMB folder it goes under.
     */
    private ArrayList<UploadToShareFoler.UpFileHolder> listUploadFolder = new ArrayList<>();
    /**
     * Static, so a listener set through one instance receives results from every instance.
     */
    public static OnSearchListener onSearchListener;
    public static OnDownLoadFileFromSMBListener onDownLoadFileFromSMBListener;
    public OnCopyFilesToSMBListener onCopyFilesToSMBListener;
    /**
     * Collects matches from every nested search; each walk returns this same list. Walks run on
     * their own threads, so they add to it, and change the two counters below, under its lock.
     */
    public List<SMBFile> fileObjectArray = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts at 1 for the top-level search walk; each subfolder found adds 1 before its own walk
     * starts, and each walk that ends without an exception adds 1 to countFinish. For a root with
     * two subfolders and no deeper ones, countStart becomes 3 and success is posted once
     * countFinish also reaches 3.
     */
    public int countStart = 1;
    public int countFinish = 0;
    /**
     * These two objects count finished transfers and also serve as the locks for the counters they
     * compare against.
     */
    private CountDownload countDownload = new CountDownload();
    private CountUpLoad countUpLoad = new CountUpLoad();
    /**
     * Files started in the current batch, compared with the finish counts in CountDownload and
     * CountUpLoad. A download also counts its selection loop and each folder walk as one entry
     * until they have started what they hold, so it cannot finish while files are still to come.
     */
    private int countFileDownLoad = 0;
    private int countFileCopy = 0;

    /**
     * IPアドレスからのライブラリ情報の取得
     *
     * @return ArrayList<SMBFile>
     */
    protected ArrayList<SMBFile> doInBackgroundAuthen(SMBAccount shareFolder) {
        int index;
        ArrayList<SMBFile> listResult = new ArrayList<SMBFile>();
        try {
            String userName = shareFolder.getUserName();
            String password = shareFolder.getPassword();
            // Values that Utils.isNull flags are passed to NTLM as null instead of as their raw
            // strings.
            userName = Utils.isNull(userName) ? null : userName;
            password = Utils.isNull(password) ? null : password;
            String url;
            if (shareFolder.getRootFolderName() != null
                    && shareFolder.getRootFolderName().length() > 0) {
                String rootFolderName = shareFolder.getRootFolderName();
                if (shareFolder.getRootFolderName().contains("\\")) {
                    rootFolderName = rootFolderName.replace("\\", "/");
                }
                url = "smb://" + shareFolder.getServerAddress() + File.separator
                        + rootFolderName + File.separator;
            } else {
                url = "smb://" + shareFolder.getServerAddress() + File.separator;
            }

            // The domain is always the empty string; only user name and password come from the
            // account.
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("",
                    userName, password);
            SmbFile smbFolderRoot = new SmbFile(url, auth);
            SmbFile[] smbFiles = null;

            // A listing failure is caught here, so smbFiles stays null and the loop below is
            // skipped, giving an empty list with the flag set.
            try {
                smbFiles = smbFolderRoot.listFiles();
            } catch (SmbException e) {
                is_authentication_error = true;
            }
            if (smbFiles != null) {
                for (index = 0; index < smbFiles.length; index++) {
                    SmbFile smbFile = smbFiles[index];
                    Log.e(TAG, "smbFiles" + index + "-> " + smbFile + "-> name: " + smbFile.getName() + "-> folder: " + smbFile.getShare());
                    // jcifs ends directory names with '/', so the slash is stripped first;
                    // otherwise "backup$/" would not end with "$" and would slip past the check
                    // below.
                    String nameFolder = getNameFolder(smbFile.getName());

                    // $で終わるフォルダは表示しない
                    if (nameFolder.endsWith("$") && smbFile.isDirectory()) {
                        continue;
                    }
                    SMBFile item = new SMBFile();
                    // 作成日取得
                    if (smbFile.getDate() > 0) {
                        item.setDate(smbFile.getDate());
                    }
                    // フォルダか否かチェック
                    item.setFolderType(smbFile.isDirectory());
                    //印刷アイコン
                    item.setPrintable(false);
                    //プレビューを行うか行わないかのフラグ
                    item.setViewable(false);
                    // フォルダのURL保存
                    item.setPath(smbFile.getPath());
                    // Folders get an empty size, and their trailing slash is cut off, so "docs/"
                    // is shown as "docs".
                    if (smbFile.isDirectory()) {
                        item.setSize("");
                        String name = smbFile.getName();
                        name = name.substring(0, name.length() - 1);
                        item.setName(name);
                    } else {
                        item.setSizeDisplay(Utils.convertKBToMb(smbFile
                                .getContentLength()));
                        // Files keep both a display size and the raw byte count as a string.
                        item.setSize("" + smbFile.getContentLength());
                        item.setName(smbFile.getName());
                    }
                    item.setType(smbFile.getContentType());
                    listResult.add(item);
                }
            }
        } catch (MalformedURLException e) {
            is_authentication_error = true;
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
            is_authentication_error = true;
        }
        return listResult;
    }

    /**
     * Runs doInBackgroundAuthen on its own executor and posts to the main thread. There, the list
     * goes to result() only when no error flag is set; otherwise onResultError is called and the
     * flag is cleared.
     */
    public void authen(SMBAccount shareFolder) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<SMBFile> smbFiles = doInBackgroundAuthen(shareFolder);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The two checks exclude each other, so a listing that failed partway
                        // never delivers its partial list.
                        if (mOnResult != null && !is_authentication_error) {
                            mOnResult.result(smbFiles);
                        }
                        if (mOnResult != null && is_authentication_error) {
                            mOnResult.onResultError("Error!");
                            is_authentication_error = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * IPアドレスからのライブラリ情報の取得
     *
     * @return ArrayList<SMBFile>
     */
    protected ArrayList<SMBFile> doInBackgroundGetList(SMBAccount share) {
        int index;
        ArrayList<SMBFile> listResult = new ArrayList<SMBFile>();
        try {
            String userName = share.getUserName();
            String password = share.getPassword();
            userName = Utils.isNull(userName) ? null : userName;
            password = Utils.isNull(password) ? null : password;
            String url = share.getServerAddress();
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("",
                    userName, password);
            SmbFile smbFolderRoot = new SmbFile(url, auth);
            SmbFile[] smbFiles = smbFolderRoot.listFiles();
            for (index = 0; index < smbFiles.length; index++) {
                SmbFile smbFile = smbFiles[index];
                String nameFolder = getNameFolder(smbFile.getName());
                // $で終わるフォルダは表示しない
                if (nameFolder.endsWith("$") && smbFile.isDirectory()) {
                    continue;
                }
                SMBFile item = new SMBFile();
                // 作成日取得
                if (smbFile.getDate() > 0) {
                    item.setDate(smbFile.getDate());
                }
                // フォルダか否かチェック
                item.setFolderType(smbFile.isDirectory());
                //印刷アイコン
                item.setPrintable(false);
                //プレビューを行うか行わないかのフラグ
                item.setViewable(false);
                // フォルダのURL保存
                item.setPath(smbFile.getPath());
                if (smbFile.isDirectory()) {
                    item.setSize("");
                    String name = smbFile.getName();
                    name = name.substring(0, name.length() - 1);
                    item.setName(name);
                } else {
                    item.setSizeDisplay(Utils.convertKBToMb(smbFile
                            .getContentLength()));
                    item.setSize("" + smbFile.getContentLength());
                    item.setName(smbFile.getName());
                }
                item.setType(smbFile.getContentType());
                listResult.add(item);
            }
        } catch (MalformedURLException e) {
            is_authentication_error = true;
            e.printStackTrace();
        } catch (SmbException e) {
            is_authentication_error = true;
            e.printStackTrace();
        }
        return listResult;
    }

    /**
     * Same flow as authen, but it lists the folder URL held in the server address, through
     * doInBackgroundGetList.
     */
    public void getList(SMBAccount share) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<SMBFile> smbFiles = doInBackgroundGetList(share);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnResult != null && !is_authentication_error) {
                            mOnResult.result(smbFiles);
                        }
                        if (mOnResult != null && is_authentication_error) {
                            mOnResult.onResultError("Error!");
                            is_authentication_error = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true when listing the URL gives a non-null array, an empty one included. Any
     * exception, a bad URL or refused credentials among them, gives false.
     */
    private boolean validateShare(String url, NtlmPasswordAuthentication auth) {
        boolean success = false;
        try {
            SmbFile smbFolderRoot = new SmbFile(url, auth);
            SmbFile[] smbFiles = smbFolderRoot.listFiles();
            if (smbFiles != null) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public void setOnResult(OnResult onResult) {
        this.mOnResult = onResult;
    }

    public void setOnDeleteFilesSMB(OnDeleteFilesSMB onDeleteFilesListener) {
        this.mOnDeleteSuccess = onDeleteFilesListener;
    }

    /**
     * Delete file in SMB
     *
     * @return Boolean
     */
    protected Boolean doInBackgroundDeleteFile(SMBAccount shareFolder, List<SMBFile> smbFiles) {
        // Deletes the entries in list order and stops at the first failure, returning false;
        // entries before the failure stay deleted. An empty list returns true.
        try {
            String userName = shareFolder.getUserName();
            String password = shareFolder.getPassword();
            userName = Utils.isNull(userName) ? null : userName;
            password = Utils.isNull(password) ? null : password;
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("",
                    userName, password);

            for (int i = 0; i < smbFiles.size(); i++) {
                SmbFile smbFile = new SmbFile(smbFiles.get(i).getPath(), auth);
                smbFile.delete();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Delete file in SMB
     */
    public void deleteFile(SMBAccount shareFolder, List<SMBFile> smbFiles) {
        // The Boolean reaches the listener on the main thread; with no listener set, the result is
        // dropped.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Boolean isDeleteSuccess = doInBackgroundDeleteFile(shareFolder, smbFiles);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnDeleteSuccess != null) {
                            mOnDeleteSuccess.onDeleteSuccess(isDeleteSuccess);
                        }
                    }
                });
            }
        });
    }

    public void setOnCopySuccess(OnCopySuccess onCopySuccess) {
        this.mOnCopySuccess = onCopySuccess;
    }

    /**
     * Copy file from SMB to Preview
     */
    protected List<SMBFile> doInBackgroundCopyFileFromSMBToPreview(SMBAccount shareFolder,
                                                                   List<SMBFile> smbFiles, String path) {
        // Copies each selected SMB file into the local folder under its own name and returns
        // SMBFile entries that describe the local copies. The first failure calls onCopyError on
        // this worker thread and returns null, so any copies already made stay on disk.
        List<SMBFile> result = new ArrayList<>();
        for (int i = 0; i < smbFiles.size(); i++) {
            try {
                SMBFile smbFolderResponse = smbFiles.get(i);
                String localPath = Utils.convertPath(path + File.separator + smbFolderResponse.getName());
                // mkdir creates only the last level of path, so its parent must already exist.
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                // Unlike the other methods, the account's user name and password are passed to
                // NTLM without going through Utils.isNull.
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", shareFolder.getUserName(),
                        shareFolder.getPassword());
                SmbFile smbFile = new SmbFile(smbFolderResponse.getPath(),
                        auth);
                File mFile = new File(localPath);
                InputStream in = null;
                OutputStream out = null;
                in = new SmbFileInputStream(smbFile);
                out = new FileOutputStream(mFile);
                int len;
                // The copy moves 1 KB per read until read returns -1.
                byte[] buf = new byte[1024];
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                SMBFile smbModel = new SMBFile();
                smbModel.setName(mFile.getName());
                smbModel.setType(Utils.getMimeTypeFromPath(mFile.getPath()));
                smbModel.setPath(mFile.getPath());
                // The size comes from the local file after the copy loop, so it reflects the bytes
                // actually written.
                smbModel.setSize("" + mFile.length());
                result.add(smbModel);

                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                mOnCopySuccess.onCopyError("Copy file error!");
                return null;
            }
        }
        return result;
    }

    /**
     * Posts the copy result to onCopySuccess on the main thread; after a failure that is null,
     * which comes after onCopyError has already fired on the worker thread.
     */
    public void copyFileFromSMBToPreview(SMBAccount smbShare, List<SMBFile> mSmbFiles, String mPathPrint) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<SMBFile> smbFiles = doInBackgroundCopyFileFromSMBToPreview(smbShare, mSmbFiles, mPathPrint);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCopySuccess != null) {
                            mOnCopySuccess.onCopySuccess(smbFiles);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the static listener, so it replaces the one that any other instance set.
     */
    public void setSearchResult(OnSearchListener onSearchListener) {
        SMBAuthentication.onSearchListener = onSearchListener;
    }

    /**
     * Lists one folder and checks each entry: a file whose name contains the query, ignoring case,
     * is added to fileObjectArray, and so is a folder whose name without its slash contains it and
     * doesn't end in "$". Every subfolder, matching or not, "$" ones included, gets its own search
     * on a new executor. For the query "rep", "Report.pdf" and "reports/" match. An exception
     * calls onSearchFail(1) from this worker thread and skips the countFinish step.
     */
    protected List<SMBFile> doInBackgroundSearch(SMBAccount share, String path, String name) {
        try {
            String userName = share.getUserName();
            String password = share.getPassword();
            userName = Utils.isNull(userName) ? null : userName;
            password = Utils.isNull(password) ? null : password;
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", userName, password);
            SmbFile smbRootFolder = new SmbFile(path, auth);
            SmbFile[] smbFiles = smbRootFolder.listFiles();
            //後で待ち行列に追加するためのチルドレンリストを作成
            DownloadFolderHolder downloadFolderHolder = new DownloadFolderHolder();
            if (smbFiles != null) {
                ArrayList<DownloadFileHolder> childrenList = new ArrayList<>();
                for (SmbFile smbFile : smbFiles) {
                    String childPath = smbFile.getPath();
                    DownloadFileHolder fh = new DownloadFileHolder();
                    fh.setmData(smbFile);
                    fh.setmPath(childPath);
                    childrenList.add(fh);
                }
                downloadFolderHolder.mChildList = childrenList;
            }
            //キューを反復して検索する
            while (downloadFolderHolder.mChildList.size() > 0) {
                DownloadFileHolder folderHolder = downloadFolderHolder.mChildList.remove(0);
                String nameFolder = folderHolder.getmData().getName();
                // A trailing '/' is how jcifs marks a directory, so names without it are treated
                // as files.
                if (!nameFolder.endsWith("/")) {
                    if (nameFolder.toLowerCase().contains(name.toLowerCase())) {
                        SMBFile smbModel = new SMBFile();
                        smbModel.setName(folderHolder.getmData().getName());
                        smbModel.setPath(folderHolder.getmData().getPath());
                        smbModel.setDate(folderHolder.getmData().getDate());
                        smbModel.setFolderType(false);
                        smbModel.setType(folderHolder.getmData().getContentType());
                        smbModel.setSize("" + folderHolder.getmData().getContentLength());
                        smbModel.setSizeDisplay(Utils.convertKBToMb(folderHolder.getmData()
                                .getContentLength()));
                        fileObjectArray.add(smbModel);
                    }
                } else {
                    String nameFolderSearch = getNameFolder(folderHolder.getmData().getName());
                    //SMBファイル名が大丈夫かチェック
                    if (!nameFolderSearch.endsWith("$") && nameFolderSearch.toLowerCase().contains(name.toLowerCase())) {
                        SMBFile smbModel = new SMBFile();
                        // Drops the trailing '/', so the match is stored as "reports" rather than
                        // "reports/".
                        smbModel.setName(folderHolder.getmData().getName().substring(0, nameFolder.length() - 1));
                        smbModel.setType(folderHolder.getmData().getContentType());
                        smbModel.setFolderType(true);
                        smbModel.setPath(folderHolder.getmData().getPath());
                        if (folderHolder.getmData().getDate() > 0) {
                            smbModel.setDate(folderHolder.getmData().getDate());
                        }
                        fileObjectArray.add(smbModel);
                    }
                    // countStart goes up before the child search starts. Otherwise, with one
                    // subfolder, a fast child could bump countFinish to 1 while countStart was
                    // still 1, and success would be posted before the parent had finished.
                    synchronized (fileObjectArray) {
                        countStart++;
                    }
                    //検索メソッドを再帰的に呼び出す
                    search(share, folderHolder.getmData().getPath(), name);
                }
            }
            // Counted only when the whole walk ran without an exception.
            synchronized (fileObjectArray) {
                countFinish++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            if (onSearchListener != null) {
                onSearchListener.onSearchFail(1);
            }
        }
        // Every walk returns the same shared list, so any post hands on all matches found so far,
        // not just this folder's.
        return fileObjectArray;
    }

    /**
     * Each call gets its own executor, so nested folders are searched in parallel. Each post
     * compares the two counts under the list's lock and reports success when they are equal at
     * that moment. With one subfolder, countStart is 2, and the post that runs after both walks
     * have counted sees 2 == 2.
     */
    public void search(SMBAccount share, String path, String name) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<SMBFile> smbFiles = doInBackgroundSearch(share, path, name);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onSearchListener != null) {
                            Log.e(TAG, "countStart: " + countStart);
                            Log.e(TAG, "countFinish: " + countFinish);
                            synchronized (fileObjectArray) {
                                if (countStart == countFinish) {
                                    onSearchListener.onSearchSuccess(smbFiles);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops one trailing '/', so "docs/" gives "docs" while "docs" is returned unchanged; null or
     * empty input comes back as is.
     */
    public String getNameFolder(String name) {
        String newName = name;
        if (name != null && name.length() > 0
                && name.charAt(name.length() - 1) == '/') {
            newName = name.substring(0, name.length() - 1);
        }
        return newName;
    }

    /**
     * Static, so the last listener set on any instance receives every download's callbacks.
     */
    public void setOnDownLoadListener(OnDownLoadFileFromSMBListener onDownLoadFileListener) {
        SMBAuthentication.onDownLoadFileFromSMBListener = onDownLoadFileListener;
    }

    /**
     * On the caller's thread, starts a download for each selected entry: folders go to
     * downloadFolderFromSmbShare and files to downloadFileFromSmbShare.
     */
    public void downloadFileFromSMB(SMBAccount share, List<SMBFile> urlFiles, String desPath) {
        SmbFile smbFolderRootClicked;
        synchronized (countDownload) {
            countFileDownLoad++;
        }
        for (SMBFile urlFile : urlFiles) {
            try {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", share.getUserName(),
                        share.getPassword());
                smbFolderRootClicked = new SmbFile(urlFile.getPath(), auth);
                // desPath is joined without a separator, so it has to end with one; for example
                // "/sdcard/Download/" plus "docs/" gives "/sdcard/Download/docs/".
                String desFile = desPath + smbFolderRootClicked.getName();
                desFile = Utils.convertPath(desFile);
                if (smbFolderRootClicked.getName().endsWith("/")) {
                    // The folder target passes the duplicate-name check before the walk starts, so
                    // the walk creates the path that the check returns.
                    desFile = Utils.checkFileNameDuplicated(desFile, false);
                    DownloadFolderHolder folderHolder = new DownloadFolderHolder();
                    downloadFolderFromSmbShare(smbFolderRootClicked, folderHolder, desFile, desPath);
                } else {
                    desFile = Utils.checkFileNameDuplicated(desFile, true);
                    File fileDestination = new File(desFile);
                    downloadFileFromSmbShare(smbFolderRootClicked, fileDestination, desPath);
                }
            } catch (MalformedURLException e) {
                is_error_download_file = true;
                if (onDownLoadFileFromSMBListener != null) {
                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBError("");
                }
                e.printStackTrace();
            }


        }
        // Finishes the unit this loop counted on entry; if every started file is already done,
        // this count is the one that reports success.
        synchronized (countDownload) {
            countDownload.count(desPath);
        }
    }

    /**
     * Returns true only when the folder listed no entries. Any folder with entries, or a failure
     * while creating or listing it, returns false; a failed listing is reported as an error. The
     * caller treats true as the cue that the last folder has been handled.
     */
    protected Boolean doInBackgroundDownloadFolderFromSmbShare(SmbFile smbFolderRootClicked, DownloadFolderHolder downloadFolderHolder,
                                                               String desFolderPath, String desPath) {
        // ダウンロードキャンセルの有無
        if (is_cancel_download_file || is_error_download_file) {
            // shutdown lets the running task finish, so this walk still runs; the flag checks in
            // the queue loop below are what stop it.
            mExecutorService.shutdown();
        }
        // Stays true only when the listing gave no entries, null included; any folder with
        // entries, or any failure, turns it false.
        boolean success = true;
        try {
            // 宛先フォルダが無ければ作成する
            if (desFolderPath != null) {
                File fileLocal = new File(desFolderPath);
                if (!fileLocal.exists()) {
                    fileLocal.mkdirs();
                }
            }
            //ファイルリストの取得のダウンロード
            SmbFile[] smbFiles = new SmbFile[0];
            try {
                smbFiles = smbFolderRootClicked.listFiles();
            } catch (SmbException e) {
                Log.d(TAG, e.toString());
                is_error_download_file = true;
                success = false;
                if (onDownLoadFileFromSMBListener != null) {
                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBError("");
                }
            }
            if (smbFiles != null && smbFiles.length > 0) {
                ArrayList<DownloadFileHolder> childrenList = new ArrayList<>();
                //  各ファイルのURLとダウンロードパスを保存する
                for (SmbFile smbFile : smbFiles) {
                    // Each child's local target is the folder path, a separator and the jcifs
                    // name; a directory's name keeps its trailing '/'.
                    String childPath = desFolderPath + File.separator
                            + smbFile.getName();
                    DownloadFileHolder fh = new DownloadFileHolder();
                    fh.setmData(smbFile);
                    fh.setmPath(childPath);
                    childrenList.add(fh);
                }
                // 後で待ち行列に追加するためのチルドレンリストを作成
                downloadFolderHolder.mChildList = childrenList;
                if (downloadFolderHolder != null) {
                    while (downloadFolderHolder.mChildList.size() > 0) {
                        DownloadFileHolder folderHolder = downloadFolderHolder.mChildList.remove(0);
                        // ダウンロードキャンセルの有無
                        if (is_cancel_download_file) {
                            break;
                        }
                        if (is_error_download_file) {
                            break;
                        }
                        if (!folderHolder.getmData().isDirectory()) {
                            File fileSave = new File(Utils.convertPath(folderHolder
                                    .getmPath()));
                            // A file is skipped when its size plus
                            // Utils.THRESHOLD_SDCARD_FREE_MEMORY exceeds the free storage. The
                            // error is reported, but no flag is set, so the walk and other
                            // transfers go on.
                            if (folderHolder.mData.length() + Utils.THRESHOLD_SDCARD_FREE_MEMORY > Utils.getFreeStorageSize()) {
                                Log.e(TAG, "limit sdcard");
                                if (onDownLoadFileFromSMBListener != null) {
                                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBError("");
                                }
                            } else {
                                // Each file starts its own thread at once, so a folder with many
                                // files runs that many transfers in parallel.
                                downloadFileFromSmbShare(folderHolder.mData, fileSave, desPath);
                            }
                        } else {
                            // Subfolders aren't walked here; they are queued with their local
                            // target and picked up one by one when a walk's post runs.
                            String myPath = desFolderPath + folderHolder.getmData().getName();
                            myPath = Utils.convertPath(myPath);
                            folderHolder.setmFolderPath(myPath);
                            listFolder.add(folderHolder);
                        }
                    }
                }
                // folder no null
                success = false;
            }
        } catch (SmbException e) {
            is_error_download_file = true;
            success = false;
            Log.e(TAG, "Exception: " + e);
        }

        return success;
    }

    /**
     * あるフォルダ内のすべてのファイルをスキャンしてダウンロードし、ファイルとフォルダのURL
     * フォルダ内のすべてのファイルをスキャンします。
     */
    public void downloadFolderFromSmbShare(final SmbFile smbFolderRootClicked, final DownloadFolderHolder downloadFolderHolder, final String desFolderPath,
                                           final String desPath) {


        // The walk counts as one unit from now until its post counts it done, so success cannot
        // fire while its files are still being started.
        synchronized (countDownload) {
            countFileDownLoad++;
        }


        // Kept in the field so a later walk that sees a cancel or error flag can shut it down.
        final ExecutorService executorService = mExecutorService = Executors.newSingleThreadExecutor();
        mHandler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Boolean isFolderEmpty = doInBackgroundDownloadFolderFromSmbShare(smbFolderRootClicked, downloadFolderHolder, desFolderPath, desPath);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each executor runs just this one task, so it is shut down once the
                        // result reaches the main thread.
                        executorService.shutdown();
                        // Only after one walk ends is the next queued folder taken, so a chain
                        // walks one folder at a time; chains started for several selected folders
                        // share listFolder.
                        if (listFolder.size() > 0 && !is_cancel_download_file && !is_error_download_file) {
                            DownloadFileHolder folderHolder = listFolder.remove(0);
                            downloadFolderFromSmbShare(folderHolder.getmData(), new DownloadFolderHolder(), folderHolder.mFolderPath, desPath);
                            // The next folder is counted now, so this one can be counted as done.
                            synchronized (countDownload) {
                                countDownload.count(desPath);
                            }
                        } else if (isFolderEmpty && onDownLoadFileFromSMBListener != null) {
                            Log.e(TAG, "onPostExecute: folder null");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (countDownload) {
                                        countDownload.count(desPath);
                                    }
                                }
                            }, 3000);
                        } else {
                            synchronized (countDownload) {
                                countDownload.count(desPath);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * ファイルを1つダウンロードします。
     */
    private void downloadFileFromSmbShare(SmbFile smbFileFrom,
                                          File fileTo, String desPath) {
        // The file is counted before its thread starts, so a quick thread cannot bring finish up
        // to the total early.
        synchronized (countDownload) {
            countFileDownLoad++;
        }
        Log.e(TAG, "countFileDownLoad: " + countFileDownLoad);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmbFileInputStream mInput = new SmbFileInputStream(smbFileFrom);
                    OutputStream mOutPut = new FileOutputStream(fileTo);
                    try {
                        int len = 0;
                        // Reads 64 KB at a time. The shared flags are checked after each read and
                        // before its write, so a cancel leaves a partial file, which is deleted
                        // below.
                        byte[] data = new byte[64 * 1024];
                        while ((len = mInput.read(data)) != -1) {
                            if (is_cancel_download_file || is_error_download_file) {
                                break;
                            }
                            mOutPut.write(data, 0, len);
                        }
                    } finally {
                        mInput.close();
                        mOutPut.flush();
                        mOutPut.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "download error");
                    is_error_download_file = true;
                }
                // The file is counted before the cancel and error handling, so CountDownload sees
                // the flags and reports no success.
                synchronized (countDownload) {
                    countDownload.count(desPath);
                }
                // Every file thread that finds the flag set reports on its own worker thread,
                // deletes its target and zeroes both counts, so one cancel can bring several
                // callbacks.
                if (is_cancel_download_file) {
                    Log.e(TAG, "Done ---is_cancel_download_file--------------> ");
                    onDownLoadFileFromSMBListener.onCancelDownloadFilesFromSMBSuccess("Cancel");
                    if (fileTo.exists()) {
                        fileTo.delete();
                    }
                    countFileDownLoad = 0;
                    countDownload.finish = 0;
                }
                if (is_error_download_file) {
                    Log.e(TAG, "Done ---is_error_download_file--------------> ");
                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBError("");
                    if (fileTo.exists()) {
                        fileTo.delete();
                    }
                    countFileDownLoad = 0;
                    countDownload.finish = 0;
                }
            }
        });
        // Catches anything thrown outside the try, such as from the listener calls after the copy
        // loop, and reports it as a download error.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaughtException" + ex);
                if (onDownLoadFileFromSMBListener != null) {
                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBError("");
                }
            }
        });
        thread.start();
    }

    public void setOnCopyFilesToSMB(OnCopyFilesToSMBListener onCopyFilesToSMBListener) {
        this.onCopyFilesToSMBListener = onCopyFilesToSMBListener;
    }

    /**
     * On the caller's thread, uploads each selected local path into desPath; folders go to
     * copyFolderToShareFolder and files to copyFileToShareFolder, each under a name that passes
     * the duplicate check against the SMB target. Only file threads add to countFileCopy; folder
     * walks add no unit of their own.
     */
    public void uploadFilesToSMB(SMBAccount share, String[] selectedPathFiles, String desPath) {
        for (String fileSelect : selectedPathFiles) {
            try {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", share.getUserName(),
                        share.getPassword());
                SmbFile smbFolderRootCopiedTo = new SmbFile(desPath, auth);
                File fileSource = new File(fileSelect);
                if (fileSource.isDirectory()) {
                    // Folder target names end with the separator, as in "photos/", so the SmbFile
                    // built below is addressed as a directory.
                    String desSmbFileName = fileSource.getName() + File.separator;
                    desSmbFileName = Utils.checkFileNameDuplicatedFromSMB(smbFolderRootCopiedTo, desSmbFileName, false);
                    SmbFile smbFileTarget = new SmbFile(smbFolderRootCopiedTo, desSmbFileName);
                    UploadToShareFoler.UpFolderHolder uploadFolderHolder = new UploadToShareFoler.UpFolderHolder();
                    copyFolderToShareFolder(fileSource, smbFileTarget, uploadFolderHolder, desPath);
                } else {
                    String desSmbFileName = fileSource.getName();
                    desSmbFileName = Utils.checkFileNameDuplicatedFromSMB(smbFolderRootCopiedTo, desSmbFileName, true);
                    SmbFile smbFileTarget = new SmbFile(smbFolderRootCopiedTo, desSmbFileName);
                    copyFileToShareFolder(smbFileTarget, fileSource, desPath);
                }
            } catch (MalformedURLException e) {
                is_error_upload_file = true;
                if (onCopyFilesToSMBListener != null) {
                    onCopyFilesToSMBListener.onCopyFilesToSMBError("");
                }
                e.printStackTrace();
            } catch (UnknownHostException e) {
                is_error_upload_file = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the SMB target if it is missing, starts an upload thread for each file directly
     * inside the local folder under smbFileRoot, and queues each subfolder with smbFileRoot as its
     * parent. Returns true only when the local listing was null or empty; folders with entries and
     * failures return false. The queue loop stops at the first child that finds a cancel or error
     * flag.
     */
    public Boolean doInBackgroundCopyFolderToShareFolder(File fileSourceRoot, SmbFile smbFileRoot,
                                                         UploadToShareFoler.UpFolderHolder uploadFolderHolder, String desPath) {
        Boolean isFolderEmpty = true;
        try {
            // mkdirs also creates any missing parent folders on the share.
            if (smbFileRoot != null && !smbFileRoot.exists()) {
                smbFileRoot.mkdirs();
            }
            //ファイルリストの取得
            File[] files = fileSourceRoot.listFiles();
            if (files != null && files.length > 0) {
                ArrayList<UploadToShareFoler.UpFileHolder> childrenList = new ArrayList<>();
                //  各ファイルとアップロード先を保存する
                for (File f : files) {
                    UploadToShareFoler.UpFileHolder fh = new UploadToShareFoler.UpFileHolder();
                    fh.setmData(f);
                    fh.setmSmbFile(smbFileRoot);
                    childrenList.add(fh);
                }
                //  後で待ち行列に追加するためのチルドレンリストを作成
                uploadFolderHolder.mChildList = childrenList;
                if (uploadFolderHolder != null) {
                    while (uploadFolderHolder.mChildList.size() > 0) {
                        UploadToShareFoler.UpFileHolder folderHolder = uploadFolderHolder.mChildList.remove(0);
                        if (is_cancel_upload_file || is_error_upload_file) {
                            break;
                        }
                        if (!folderHolder.getmData().isDirectory()) {
                            File f = folderHolder.getmData();

                            SmbFile smbFileTarget = new SmbFile(folderHolder.getmSmbFile(), folderHolder.getmData().getName());

                            copyFileToShareFolder(smbFileTarget, f, desPath);
                        } else {
                            // A subfolder is created on the share only when its own walk runs
                            // later from the queue.
                            listUploadFolder.add(folderHolder);
                        }
                    }
                }
                // folder no null
                isFolderEmpty = false;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            is_error_upload_file = true;
            isFolderEmpty = false;
        } catch (SmbException e) {
            e.printStackTrace();
            is_error_upload_file = true;
            isFolderEmpty = false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            is_error_upload_file = true;
            isFolderEmpty = false;
        }
        return isFolderEmpty;

    }

    /**
     * あるフォルダ内のすべてのファイルをスキャンしてアップロードし、
     * サブフォルダも順にアップロードします。
     */
    public void copyFolderToShareFolder(final File fileSourceRoot, final SmbFile smbFileRoot,
                                        final UploadToShareFoler.UpFolderHolder uploadFolderHolder, String desPath) {

        // Runs one walk on its own executor. The main-thread post takes the next queued subfolder
        // and builds its SMB target from the stored parent plus the folder name and "/". When
        // nothing is queued and this folder was empty, success is checked 3 seconds later.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Boolean isFolderEmpty = doInBackgroundCopyFolderToShareFolder(fileSourceRoot, smbFileRoot, uploadFolderHolder, desPath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listUploadFolder.size() > 0 && !is_cancel_upload_file && !is_error_upload_file) {
                            UploadToShareFoler.UpFileHolder folderHolder = listUploadFolder.remove(0);
                            try {
                                SmbFile smbFile = new SmbFile(folderHolder.getmSmbFile(), folderHolder.getmData().getName() + "/");
                                copyFolderToShareFolder(folderHolder.getmData(), smbFile, new UploadToShareFoler.UpFolderHolder(), desPath);
                            } catch (Exception e) {
                                Log.e(TAG, "error: " + e);
                                is_error_upload_file = true;
                            }
                        } else if (onCopyFilesToSMBListener != null && isFolderEmpty) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // CountUpLoad and the cancel and error paths set countFileCopy
                                    // to 0, so 0 here means no counted file upload is still open.
                                    if (countFileCopy == 0) {
                                        onCopyFilesToSMBListener.onCopyFileToSMBSuccess(desPath);
                                    }
                                }
                            }, 3000);
                        }
                    }
                });

            }
        });
    }

    /**
     * Counts the file, then uploads it on its own thread in 64 KB chunks, checking the shared
     * cancel and error flags before each write. It counts the file finished in CountUpLoad as its
     * last step, after any cancel or error handling, so a flagged batch ends without a success
     * report.
     */
    private void copyFileToShareFolder(SmbFile smbFileTarget, File fileSource, String desPath) {
        countFileCopy++;
        Log.e(TAG, "countFileCopy: " + countFileCopy);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmbFileOutputStream mOutPut = new SmbFileOutputStream(smbFileTarget);
                    FileInputStream mInput = new FileInputStream(fileSource);
                    try {

                        byte[] data = new byte[64 * 1024];

                        int len;

                        // Stops when read returns -1 at end of file; a request for a full buffer
                        // never returns 0 before then.
                        while ((len = mInput.read(data, 0, data.length)) > 0) {
                            if (is_cancel_upload_file || is_error_upload_file) {
                                break;
                            }
                            mOutPut.write(data, 0, len);
                        }
                    } finally {
                        mInput.close();
                        mOutPut.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e);
                    is_error_upload_file = true;
                }
                // A cancel deletes the partial target, reports "Cancel" and resets the counters;
                // an error does the same below with an error report.
                if (is_cancel_upload_file) {
                    try {
                        if (smbFileTarget.exists()) {
                            smbFileTarget.delete();
                        }
                    } catch (SmbException e) {
                        e.printStackTrace();
                    }
                    if (onCopyFilesToSMBListener != null) {
                        onCopyFilesToSMBListener.onCancelCopyFilesToSMBSuccess("Cancel");
                    }
                    countUpLoad.finish = 0;
                    countFileCopy = 0;
                }
                if (is_error_upload_file) {
                    try {
                        if (smbFileTarget.exists()) {
                            smbFileTarget.delete();
                        }
                    } catch (SmbException e1) {
                        e1.printStackTrace();
                    }
                    if (onCopyFilesToSMBListener != null) {
                        onCopyFilesToSMBListener.onCopyFilesToSMBError("");
                    }
                    countUpLoad.finish = 0;
                    countFileCopy = 0;
                }
                // Counting comes after the flag handling, so CountUpLoad already sees any cancel
                // or error and skips success.
                synchronized (countUpLoad) {
                    countUpLoad.count(desPath);
                }
            }
        });
        thread.start();
    }

    /**
     * Sets the static flag for all instances. File threads check it per chunk and walks check it
     * between entries; it stays set until it is called again with false.
     */
    public static void cancelDownloadFile(boolean cancel) {
        is_cancel_download_file = cancel;
    }

    /**
     * Same as cancelDownloadFile, for uploads; it stays set until it is called again with false.
     */
    public static void cancelUploadFiles(boolean cancel) {
        is_cancel_upload_file = cancel;
    }

    /**
     * onCopyError is called on the worker thread, and onCopySuccess on the main thread, with null
     * after an error.
     */
    public interface OnCopySuccess {

        void onCopySuccess(List<SMBFile> smbFiles);

        void onCopyError(String message);
    }

    public interface OnDeleteFilesSMB {
        void onDeleteSuccess(boolean success);
    }

    /**
     * result and onResultError are both called on the main thread, and only one of them for each
     * listing.
     */
    public interface OnResult {

        void result(ArrayList<SMBFile> listResult);

        void onResultError(String message);
    }

    /**
     * onSearchFail comes from a worker thread, always with 1; onSearchSuccess comes on the main
     * thread once the walk counts match.
     */
    public interface OnSearchListener {
        void onSearchSuccess(List<SMBFile> listResults);

        void onSearchFail(int result);
    }

    /**
     * Success comes from whichever thread makes the last count, the main thread for folder walks
     * and a file thread otherwise; cancel and error come from file threads or the selection loop.
     */
    public interface OnDownLoadFileFromSMBListener {

        void onDownloadFileFromSMBSuccess(String path);

        void onCancelDownloadFilesFromSMBSuccess(String message);

        void onDownloadFileFromSMBError(String message);
    }

    /**
     * Success comes from the last upload thread to count, or 3 seconds after an empty folder walk
     * on the main thread; cancel and error come from upload threads.
     */
    public interface OnCopyFilesToSMBListener {

        void onCopyFileToSMBSuccess(String path);

        void onCancelCopyFilesToSMBSuccess(String message);

        void onCopyFilesToSMBError(String message);
    }

    /**
     * Counts finished download threads, failed or cancelled ones included, and the selection loop
     * and folder walks once they have started what they hold. When finish reaches
     * countFileDownLoad, success is reported once unless cancelled or failed, and both counts go
     * back to 0.
     * For example, with three files selected, the third file's completion reports success if the
     * selection loop has been counted by then, else the loop's own count does.
     */
    private class CountDownload {
        int finish = 0;

        /**
         * Callers hold this object's lock. The >= test also catches a finish that has passed the
         * total, for example after a cancel reset countFileDownLoad to 0. With flags set or no
         * listener, nothing is reset here. For a loop plus three files, countFileDownLoad is 4,
         * and the fourth count reports success.
         */
        public int count(String desPath) {
            finish++;
            Log.e(TAG, "countFileDownLoad11Finish " + finish);
            if (finish != 0 && finish >= countFileDownLoad) {
                Log.e(TAG, "Done -----------------> ");
                if (onDownLoadFileFromSMBListener != null && !is_cancel_download_file && !is_error_download_file) {
                    onDownLoadFileFromSMBListener.onDownloadFileFromSMBSuccess(desPath);
                    countFileDownLoad = 0;
                    finish = 0;
                }
            }
            return finish;
        }
    }

    /**
     * Counts finished upload threads against countFileCopy. When finish reaches the total, success
     * is reported unless a flag is set, and both counts go back to 0 whatever the flags. With two
     * files, the second count reaches 2, waits, reports and resets.
     */
    private class CountUpLoad {
        int finish = 0;

        public int count(String desPath) {

            finish++;
            Log.e(TAG, "countFileCopyFinish: " + finish);
            if (finish != 0 && finish >= countFileCopy) {
                Log.e(TAG, "Done -------------->");
                if (onCopyFilesToSMBListener != null && !is_cancel_upload_file && !is_error_upload_file) {
                    try {
                        // wait needs the lock that the caller holds, and releases it for up to 1
                        // second, so other upload threads can count in the meantime.
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onCopyFilesToSMBListener.onCopyFileToSMBSuccess(desPath);

                }
                finish = 0;
                countFileCopy = 0;
            }
            return finish;
        }
    }
}
