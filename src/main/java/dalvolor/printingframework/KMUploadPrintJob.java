/*
 * Uploads one print job's document to a server whose address and credentials come from the JSON
 * given at construction. execute posts all of its work to the main thread. There it reads the
 * job's document descriptor and info, copies the data into a temporary PDF inside a folder named
 * after the current time under the app's external files folder, and calls DPManager.upload with an
 * https address on port 8050, "user:password" and color and duplex flags. The upload result, any
 * error or a missing file leads to setPrintJobSucceed or setPrintJobFailed. Both delete the temp
 * file and its folder, post complete or fail to the main thread, then call the listener. cancel
 * sets a flag that execute checks once before uploading and asks DPManager to stop an upload in
 * progress.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.dalvolor.paragonserver.paragonserver.DPManager;
import com.dalvolor.paragonserver.paragonserver.DPResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KMUploadPrintJob {

    public static final String ID_PREFIX = "KMMPPrintService_";
    /**
     * 10 KiB (10240 bytes), the first size tried for the copy buffer; it is halved on each
     * OutOfMemoryError.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 10;
    public static String TAG = "KMMPPrintService";
    private Context mContext;
    /**
     * Descriptor of the job's document data; set in execute, then read and closed by
     * writePrintData.
     */
    private ParcelFileDescriptor mParcelFileDescriptor = null;

    // Print Info
    PrintJobInfo mPrintInfo = null;

    public PrintJob mPrintJob;
    /**
     * Set by cancel and read once in execute, between creating the temp file and starting the
     * upload.
     */
    boolean isPrintOperationCancelled = false;
    /**
     * Must hold "serverAddress", "userName" and "password"; a missing key throws JSONException in
     * execute and fails the job.
     */
    protected JSONObject mJsonServerInfoObject;

    /**
     * mFileName is set once the folder exists; mFilePath only after the data is written and the
     * file is non-empty, and the upload check and deleteTempFile both depend on it.
     */
    private String mFileName = null;
    private String mFilePath = null;

    /**
     * Asset key looked up through Util.getValueFromAssetString to get the message for every failed
     * job.
     */
    private static String IDS_ERR_PRINT_FAILED_KEY = "IDS_ERR_PRINT_FAILED";

    private JobStatusListener mListener;
    /**
     * onJobComplete is called once per success or failure, right after the job's complete or fail
     * call is posted; it is not called when a cancel stops the upload.
     */
    public interface JobStatusListener {
        void onJobComplete(KMUploadPrintJob job);
    }

    /**
     * The listener must be non-null, since both result paths call it without a check.
     */
    public KMUploadPrintJob(Context context, JSONObject jsonServerInfoObject, PrintJob printJob, JobStatusListener listener) {
        mContext = context;
        mJsonServerInfoObject = jsonServerInfoObject;
        mPrintJob= printJob;
        mListener = listener;
    }

    /*
    *  Write the print document to a temp file on the main thread and
    *  upload it to the paragon server
    * */
    public void execute() {
        // The document copy also runs on the main thread, inside this posted task.
        Handler uiHandler = new Handler(mContext.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintDocument printDoc = mPrintJob.getDocument();
                    // A null descriptor makes writePrintData fail, which leaves mFilePath null so
                    // the job is failed below.
                    mParcelFileDescriptor = printDoc.getData();
                    mPrintInfo = mPrintJob.getInfo();
                    // A File can come back even when writing failed, so success is judged by
                    // mFilePath below.
                    File printFile = createPrintFile();


                    // If the job was cancelled before this check, nothing is uploaded and no job
                    // status is set here; the temp copy is removed.
                    if (!isPrintOperationCancelled) {
                        if (mFilePath != null && printFile != null) {
                            try {
                                // server address
                                String strServerAddr = mJsonServerInfoObject.getString("serverAddress");
                                // username
                                String strUserName = mJsonServerInfoObject.getString("userName");
                                // password
                                String strPassword = mJsonServerInfoObject.getString("password");
                                // print attributes
                                PrintAttributes attributes = mPrintInfo.getAttributes();
                                // Any mode other than monochrome counts as color, and any duplex
                                // mode other than none counts as duplex.
                                boolean isColor = (attributes.getColorMode() != PrintAttributes.COLOR_MODE_MONOCHROME);
                                boolean isDuplex = (attributes.getDuplexMode() != PrintAttributes.DUPLEX_MODE_NONE);
                                DPManager.upload("https://" + strServerAddr + ":8050",
                                        strUserName + ":" + strPassword, mFileName, mFilePath, isColor,isDuplex,
                                        new DPResponse.OnUploadListener() {
                                            @Override
                                            public void onUploadResult(DPResponse response) {
                                                if (response != null) {
                                                    // Only HTTP 200 counts as success; any other code,
                                                    // or a null response, fails the job with the asset
                                                    // message.
                                                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                        setPrintJobSucceed(mPrintJob);
                                                    } else {
                                                        String errMessage = Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY);
                                                        setPrintJobFailed(mPrintJob, errMessage);
                                                    }
                                                } else {
                                                    String errMessage = Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY);
                                                    setPrintJobFailed(mPrintJob, errMessage);
                                                }
                                            }
                                        });
                            } catch (JSONException e) {
                                String errMessage = Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY);
                                setPrintJobFailed(mPrintJob, errMessage);
                            }
                        } else {
                            String errMessage = Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY);
                            setPrintJobFailed(mPrintJob, errMessage);
                        }
                    } else {
                        // A cancelled job gets no complete or fail call here and the listener is
                        // not called; only the temp copy is removed.
                        deleteTempFile();
                    }
                } catch (Exception e) {
                    // Any other exception, e.g. from reading the document or its attributes, fails
                    // the job.
                    String errMessage = Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY);
                    setPrintJobFailed(mPrintJob, errMessage);
                }
            }
        });
    }

    /**
     * Removes the temp copy first, posts fail to the main thread, then calls the listener at once,
     * before the posted fail has run; the listener is called even when printJob is null.
     */
    private void setPrintJobFailed(final PrintJob printJob,final String errorMessage) {
        deleteTempFile();
        if (printJob != null) {
            Handler uiHandler = new Handler(mContext.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.fail(errorMessage);
                    } catch (Exception e) {
                        AppLog.error(TAG, "printJob is null at setPrintJobFailed");
                    }
                }
            });
        } else {
            AppLog.error(TAG, "printJob is null at setPrintJobFailed");
        }
        mListener.onJobComplete(this);
    }

    /**
     * Same order as setPrintJobFailed, but the posted call is complete.
     */
    private void setPrintJobSucceed(final PrintJob printJob){
        deleteTempFile();
        if (printJob != null) {
            Handler uiHandler = new Handler(mContext.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        printJob.complete();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

        } else {
            AppLog.error(TAG, "printJob is null at setPrintJobSucceed");
        }
        mListener.onJobComplete(this);
    }

    /**
     * Always returns true; the flag only stops an upload if it is set before execute's check, and
     * DPManager.cancelUpload covers an upload already started.
     */
    public boolean cancel() {
        isPrintOperationCancelled = true;
        DPManager.cancelUpload();
        return true;
    }

    public PrintJob getPrintJob() {
        return mPrintJob;
    }

    // delete temp file
    private void deleteTempFile() {
        // With mFilePath null nothing is removed here; createPrintFile cleans up its own failed
        // writes.
        if (mFilePath != null) {
            File oFile = new File(mFilePath);
            if (oFile.exists()) {
                // The parent is the job's time-named folder; it is removed only after the file is
                // deleted, and the delete fails while anything else is still in it.
                File oFolder = oFile.getParentFile();
                //file file delete
                if (oFile.delete()) {
                    //folder file delete
                    if (oFolder.exists()) {
                        //delete folder
                        if (!oFolder.delete()) {
                            AppLog.debug(TAG, "cant delete temp folder at deleteTempFile");
                        }
                    }
                } else {
                    AppLog.error(TAG, "cant delete temp file at deleteTempFile");
                }
            }
        }
    }

    private File createPrintFile() {
        File printFile = null;

        if (mContext != null) {
            //create parent folder path with date
            String parentFolder = Environment.getExternalStorageDirectory() + "/Android/data/" +
                    mContext.getPackageName() + "/files/";
            // The pattern uses kk (hours 1 to 24) and separates the time with "-"; two jobs
            // started in the same second share one folder.
            parentFolder = parentFolder + new SimpleDateFormat("yyyy-MM-dd kk-mm-ss").format(new Date());

            //create file name from the print job label
            // Separators in the label become "_", so the file stays in the job's folder.
            String fileName = (ID_PREFIX + mPrintInfo.getLabel()).replace(File.separator, "_");
            File oFolder = new File(parentFolder);
            // A mkdirs failure is only logged; the exists check below decides whether to go on.
            if (!oFolder.exists() && !oFolder.mkdirs()) {
                AppLog.error(TAG, "mkdirs failed at createPrintFile");
            }

            if (oFolder.exists()) {
                mFileName = fileName;
                printFile = new File(parentFolder, fileName + ".pdf");
                try {
                    // createNewFile is false when a file with that name is already in the folder,
                    // e.g. two jobs with the same label in one second; mFilePath then stays null
                    // and execute fails the job.
                    if (printFile.createNewFile()) {
                        boolean write = writePrintData(printFile);
                        if (write) {
                            mFilePath = printFile.getAbsolutePath();
                        } else {
                            AppLog.error(TAG, "writePrintData failed at createPrintFile");
                            // The file and folder are removed here because deleteTempFile only
                            // acts once mFilePath is set.
                            if (!printFile.delete())
                                AppLog.error(TAG, "file delete failed at createPrintFile");
                            if (!oFolder.delete())
                                AppLog.error(TAG, "folder delete failed at createPrintFile");
                        }
                    } else {
                        AppLog.error(TAG, fileName + "is already exists at createPrintFile");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.error(TAG, "mContext is null at createPrintFile");
        }
        return printFile;
    }

    /**
     * Copies the descriptor's whole content into printFile and closes the descriptor afterwards;
     * returns true only if the copy reached end of stream and the file is non-empty.
     */
    private boolean writePrintData(File printFile) {
        boolean isSuccess = false;

        if (printFile != null) {
            if (mParcelFileDescriptor != null) {
                FileOutputStream os = null;
                FileInputStream is = null;
                try {
                    //Making writer for file
                    os = new FileOutputStream(printFile);
                    //Making Reader for print data File
                    is = new FileInputStream(mParcelFileDescriptor.getFileDescriptor());
                    byte[] buffer = null;
                    int maxBufferSize = DEFAULT_BUFFER_SIZE;
                    // Allocation is retried at half the size after each OutOfMemoryError, e.g.
                    // 10240, then 5120, then 2560 bytes.
                    while (buffer == null) {
                        try {
                            buffer = new byte[maxBufferSize];
                        } catch (OutOfMemoryError e) {
                            maxBufferSize /= 2;
                        }
                    }

                    int bytesRead;
                    //Read full file using full buffer size until reach at end of file
                    while ((bytesRead = is.read(buffer)) != -1) {
                        //Write buffer in file using bytesread is number of bytes read and offset is 0
                        os.write(buffer, 0, bytesRead);
                    }
                    // Reached only after read returns -1, so a copy cut short by an exception
                    // stays false.
                    isSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //Close attached streams of reader and writer
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The stream does not own the descriptor, so it is closed on its own.
                    try {
                        mParcelFileDescriptor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty document fails too, e.g. 0 bytes copied without error still returns
                // false.
                isSuccess = isSuccess && (printFile.length() > 0);
            } else {
                AppLog.error(TAG, "mParcelFileDescriptor is null at writePrintData");
            }
        } else {
            AppLog.error(TAG, "printFile is null at writePrintData");
        }
        return isSuccess;
    }

}
