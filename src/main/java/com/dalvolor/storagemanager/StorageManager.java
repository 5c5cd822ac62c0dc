/*
 * Wraps a native storage library (three libraries loaded once per class) so that callers can set
 * up log and temp roots, create uniquely named temp folders, run a cancellable native task, and
 * delete temp files. initialize_ must run first, because the temp root that createTempFolder,
 * isInsideTempRoot and the cleanup tasks read comes from the native side. Async results travel
 * from a worker thread's native call through onResult to the callback that was registered under
 * the same cancelKey in mWorkerMap. Deletion and cleanup each run on their own single-thread
 * executor and return to the caller at once.
 */
package com.dalvolor.storagemanager;

import com.dalvolor.plugincommons.PluginWorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {

    private static final String TEMP_FOLDER_ROOT_NAME = "/kmpftemp";
    private static final String FOLDER_LOG_ROOT = "/log";
    /**
     * Lets the inner worker call back into this outer instance.
     */
    private StorageManager storageManagerSelf  = this;
    /**
     * Pending callbacks keyed by cancelKey; guarded by its own monitor because workers remove
     * entries from other threads.
     */
    private HashMap<String, SampleAsyncTaskCallback>    mWorkerMap  = new HashMap<String, SampleAsyncTaskCallback>();

    static {
        System.loadLibrary("LoggerLibrary");
        System.loadLibrary("PluginCommonsLibrary");
        System.loadLibrary("StorageManagerLibrary");
    };

    private native String  initialize(String jsonParam);
    private native String  getLogFileRootPath();
    private native String  getTempFileRootPath();
    private native String  createTempFolderName();
    private native String  sampleAsyncMethod(String cancelKey);
    private native void    cancel(String cancelKey);

    /**
     * The log root is created here under publicStorage before the native call, while the temp root
     * path is only passed on and not created. The native result string is returned unchanged.
     */
    public String initialize_( String privateStorage, String publicStorage ) {
        JSONObject jsonParam = new JSONObject();
        File logRoot = new File(publicStorage + FOLDER_LOG_ROOT);
        logRoot.mkdirs();
        try {
            jsonParam.put("Log", logRoot.getAbsolutePath());
            jsonParam.put("Temp", privateStorage + TEMP_FOLDER_ROOT_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return initialize(jsonParam.toString());
    }

    public String getLogFileRootPath_() {
        return getLogFileRootPath();
    }

    /**
     * Returns JSON holding errorCode and Path; on any failure Path stays empty and errorCode stays
     * the folder-create error.
     */
    public String createTempFolder() {
        int kmpfStatus = KMPFStorageManagerErrorCode.KMPF_FOLDER_CREATE_ERROR;
        String tempCreateFolderPath = "";
        String tempBaseName = createTempFolderName();
        String tempRoot = getTempFileRootPath();

        // Runs at most once because of the trailing break; it only guards against an empty base
        // name or root.
        while (!tempBaseName.isEmpty() && !tempRoot.isEmpty()) {

            String tempName = tempBaseName;
            int num = 100;

            // Tries the base name first, then base+99 down to base+1, 100 names in all. For
            // example, if base "x" exists, "x99" is tried next. base+0 is built but never checked,
            // because num reaches 0 and the loop ends.
            while (num > 0) {

                // Temporary folder path is built
                File tempFolder = new File(tempRoot + File.separator + tempName);

                if (tempFolder.exists()) {
                    // If a folder with the same name exists, try another name.
                    tempName = tempBaseName + (--num);
                    continue;
                }

                // Create a temporary folder
                boolean isSucceeded = tempFolder.mkdirs();

                if (isSucceeded) {
                    tempCreateFolderPath = tempFolder.getPath();
                    kmpfStatus = KMPFStorageManagerErrorCode.KMPF_REQ_SUCCESS;
                }
                // A failed mkdirs also leaves the loop; no other name is tried.
                break;
            }

            break;
        }

        JSONObject result = new JSONObject();

        try {
            result.put("errorCode", kmpfStatus);
            result.put("Path", tempCreateFolderPath);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Removing the entry means each key is delivered at most once; a key that was never registered
     * or was already delivered is ignored.
     */
    public void onResult(String cancelKey, String result) {
        SampleAsyncTaskCallback callback;
        synchronized (mWorkerMap) {
            callback = mWorkerMap.remove(cancelKey);
        }
        if(null != callback) {
            callback.onResult(cancelKey, result);
        }
    }

    /**
     * The callback is stored before the thread starts, so the worker's onResult cannot run before
     * the key is present. A repeated key replaces the earlier callback.
     */
    public void sampleAsyncMethod_(String cancelKey, SampleAsyncTaskCallback callback) {
        SampleAsyncTaskWorker   workerThread    = new SampleAsyncTaskWorker(cancelKey);
        synchronized (mWorkerMap) {
            mWorkerMap.put(cancelKey, callback);
        }
        workerThread.start();
    }

    public void cancel_( String cancelKey ) {
        cancel(cancelKey);
    }

    class SampleAsyncTaskWorker extends PluginWorkerThread {
        private String mCancelKey;
        private String mResult;
        public SampleAsyncTaskWorker(String cancelKey) {
            mCancelKey  = cancelKey;
        }
        @Override
        protected void onRun() {
            // The blocking native call runs on the worker thread, and its result is passed on with
            // the same key.
            mResult   = sampleAsyncMethod(mCancelKey);
            storageManagerSelf.onResult(mCancelKey, mResult);
        }

        public String getResult() {
            return  mResult;
        }
    }

    interface SampleAsyncTaskCallback {
        void onResult(String cancelKey, String result);
    }

    public boolean isTempFileExisting(String filePath){
        File tempFolder = new File(filePath);
        return  tempFolder.exists();
    }

    /**
     * Canonical paths resolve ".." and links before the prefix check. The appended separator stops
     * siblings from matching. For example, with root /a/kmpftemp the prefix is /a/kmpftemp/, so
     * /a/kmpftemp2/f is rejected and the root itself never matches. An IOException makes the path
     * count as outside.
     */
    private boolean isInsideTempRoot(File file) {
        try {
            String root = new File(getTempFileRootPath()).getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    class DeleteTempFilesTask {
        private String[] mPathList;
        private boolean mDoFolderDelete;
        private DeleteTempFilesListener mListener;

        public DeleteTempFilesTask(String[] mPathList, boolean mDoFolderDelete, DeleteTempFilesListener mListener) {
            this.mPathList = mPathList;
            this.mDoFolderDelete = mDoFolderDelete;
            this.mListener = mListener;
        }

        /**
         * Paths outside the temp root are skipped silently. The listener is called once after
         * every path has been tried, whatever the outcome of each delete.
         */
        protected Void doInBackground(Void... voids) {
            for (String path : mPathList) {
                File fileDeleted = new File(path);
                if (!isInsideTempRoot(fileDeleted)) {
                    continue;
                }
                File parentFolder = null;
                // The parent is only recorded when the file existed and folder deletion was
                // requested.
                if(fileDeleted.exists()) {
                    if(mDoFolderDelete) {
                        parentFolder = fileDeleted.getParentFile();
                    }
                    fileDeleted.delete();
                }
                if(null != parentFolder && parentFolder.isDirectory()) {
                    String[] listChild = parentFolder.list();
                    // The parent is removed only if it is now empty; a null listing is left alone.
                    if (listChild != null && listChild.length == 0) {
                        parentFolder.delete();
                    }
                }
            }
            if(null != mListener) {
                mListener.onTempFilesDeleted();
            }
            return null;
        }

        /**
         * Returns immediately; the deletion runs on a new single-thread executor created per call,
         * which ends once the deletion has run.
         */
        public void execute(final Void... params) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                public void run() {
                    doInBackground(params);
                }
            });
            executor.shutdown();
        }
    }

    public void deleteTempFiles(String[] pathList, boolean doFolderDelete,
                                DeleteTempFilesListener listener) {
        new DeleteTempFilesTask(pathList, doFolderDelete, listener).execute();
    }

    class CleanOldTempFilesTask {
        /**
         * Only direct child directories of the temp root are checked; plain files in the root are
         * kept.
         */
        protected Void doInBackground(Void... voids) {
            String mRootTempPath = getTempFileRootPath();
            File mTempRootFolder = new File(mRootTempPath);
            if(mTempRootFolder.exists()) {
                for (File mFolderChild : mTempRootFolder.listFiles()) {
                    if(mFolderChild.isDirectory()) {
                        if (isExpired(mFolderChild.getName())) {
                            deleteFolder(mFolderChild);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Compares the numeric text before the first "-" in a fresh native name with that of the
         * folder name. For example, current 20 and folder 18 differ by 2, so the folder expires;
         * 19 differs by 1, so it is kept. Names without "-" or with a non-numeric prefix expire.
         */
        private boolean isExpired(String dateStampFolder) {
            boolean mIsExpired = false;
            String mCurrentDate = createTempFolderName();
            int mIndexCurrentDate = mCurrentDate.indexOf("-");
            String mCurrentDateStamp = mCurrentDate.substring(0, mIndexCurrentDate);
            if (dateStampFolder.contains("-")) {
                String mTempFolderDate = dateStampFolder.substring(0, dateStampFolder.indexOf("-"));
                if (mTempFolderDate.matches("\\d+(?:\\.\\d+)?")) {
                    // A prefix with a decimal part passes the pattern but fails parseInt, so the
                    // catch marks it expired.
                    try {
                        int DaysSpendInTempFolders = Integer.parseInt(mCurrentDateStamp) - Integer.parseInt(mTempFolderDate);
                        if (DaysSpendInTempFolders > 1) {
                            mIsExpired = true;
                        }
                    } catch (Exception e) {
                        mIsExpired = true;
                    }
                } else {
                    mIsExpired = true;
                }
            } else {
                mIsExpired = true;
            }
            return mIsExpired;
        }

        /**
         * Deletes depth-first so that each directory is empty before its own delete. An exception
         * stops this level and leaves the remaining entries in place.
         */
        private void deleteFolder(File folder) {
            if (folder != null) {
                try {
                    for (File file : folder.listFiles()) {
                        if (file.exists()) {
                            if (file.isDirectory())
                                deleteFolder(file);
                            else {
                                file.delete();
                            }
                        }
                    }
                    folder.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void execute(final Void... params) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                public void run() {
                    doInBackground(params);
                }
            });
            executor.shutdown();
        }
    }

    public void cleanOldTempFiles() {
        new CleanOldTempFilesTask().execute();
    }

    public interface DeleteTempFilesListener {
        void onTempFilesDeleted();
    }
}
