/*
 * Runs one Android print-service job through the Mfp library. The constructor reads the job's
 * document descriptor and info on the main looper. execute() initializes Mfp with the device JSON,
 * and onResultInitialize then builds the print parameters, copies the document into a temp file
 * and calls mfp.print. The Mfp.MfpListener result callbacks end in setPrintJobSucceed or
 * setPrintJobFailed, which delete the temp file, complete or fail the PrintJob on the main looper
 * and notify the JobStatusListener. The cancel flag, cancelKey and temp file path are shared
 * between these steps, and cancel() may arrive between any of them.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.util.Log;

import com.dalvolor.mfp.Mfp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles a single PrintJob, and the instance itself is the listener passed to
 * mfp.initialize, so every Mfp result for this job comes back to the callbacks below.
 */
public class KMPrintJob implements Mfp.MfpListener {

    /**
     * This key is resolved through Util.getValueFromAssetString into the message shown when a job
     * fails; every failure path uses it.
     */
    private static String IDS_ERR_PRINT_FAILED_KEY = "IDS_ERR_PRINT_FAILED";
    public static String TAG = "KMMPPrintService";
    public static final String ID_PREFIX = "KMMPPrintService" + "_";
    /**
     * This names the advanced option whose string value is parsed as a JSON object of extra
     * settings, both for print params and for authentication.
     */
    public static String ADVANCED_OPTIONS_KEY = "EXTRA_FIRST_ADVANCED_OPTION";
    public static final String FILE_NAME_SEPERATOR = "_";
    /**
     * The START/FINISH pairs are substring bounds into the 14-character "MMddHHmmssSSSS" string
     * built in getCurrentTime: month 0-2, day 2-4, hour 4-6, minute 6-8, second 8-10 and
     * milliseconds 10-14.
     */
    private static final int START_INDEX_MONTH = 0;
    private static final int START_INDEX_DAY = 2;
    private static final int START_INDEX_HOUR = 4;
    private static final int START_INDEX_MINUTE = 6;
    private static final int START_INDEX_SECOND = 8;
    private static final int START_INDEX_MILLIS = 10;
    private static final int FINISH_INDEX_MONTH = 2;
    private static final int FINISH_INDEX_DAY = 4;
    private static final int FINISH_INDEX_HOUR = 6;
    private static final int FINISH_INDEX_MINUTE = 8;
    private static final int FINISH_INDEX_SECOND = 10;
    private static final int FINISH_INDEX_MILLIS = 14;
    private Context mContext;
    protected MfpDevice mMfpDevice;
    Mfp mfp;
    /**
     * Set on the main looper by the constructor and read once by writePrintData, which closes it
     * afterwards, so the document data can be copied only once per instance.
     */
    private ParcelFileDescriptor mParcelFileDescriptor = null;
    String community = "public";
    /**
     * Holds the key that cancel() passes to mfp.cancelByKey; the print runnable replaces it with
     * the current milliseconds just before mfp.print, so until then the initial value is what a
     * cancel sends.
     */
    String cancelKey = "cancelKey";
    String mMfpPrintParam = null;
    PrintJobInfo mPrintInfo = null;
    public PrintJob mPrintJob;
    /**
     * Set only by cancel() and checked in execute() and in the print runnable, so a cancel that
     * arrives before either check stops that step.
     */
    boolean isPrintOperationCancelled = false;
    private String mFileName = null;
    /**
     * Set in createKmpfMfpPrintParam and read by deleteTempFile; while it is null, deleteTempFile
     * does nothing.
     */
    private String mFilePath = null;

    /**
     * Starting size of the copy buffer in writePrintData, 10 KiB, which is halved if the
     * allocation fails.
     */
    private static final int DEFAULT_BUFFER_SIZE = 10 * 1024;



    public interface JobStatusListener {

        /**
         * Called by setPrintJobFailed and setPrintJobSucceed on the thread that reported the
         * result, before the posted fail() or complete() has run on the main looper.
         */
        void onJobComplete(KMPrintJob kmPrintJob);

    }


    private JobStatusListener mListener;
    /**
     * The listener must be non-null, because both result paths call it without a check.
     */
    public KMPrintJob(
            Context context,
            MfpDevice mfpDevice,
            PrintJob printjob,
            JobStatusListener listener) {
        mContext = context;
        mMfpDevice = mfpDevice;
        mPrintJob = printjob;
        mListener = listener;
        // The document and job info are read in a runnable on the main looper, so they are not yet
        // set when the constructor returns; any exception leaves them null, and later steps then
        // fail the job.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintDocument document = printjob.getDocument();
                    mParcelFileDescriptor = document.getData();
                    mPrintInfo = mPrintJob.getInfo();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Mfp is created lazily and kept, so a later cancel() finds a non-null mfp even if initialize
     * was skipped.
     */
    public void execute() {
        if (mfp == null) {
            mfp = new Mfp();
        }
        // An empty string is passed here when any of the device JSON strings fails to parse.
        String deviceInfo = createDeviceInfoParamString(mMfpDevice);
        // A cancel before this point skips initialize entirely, so no result callback arrives and
        // the listener is not notified from this instance.
        if (!isPrintOperationCancelled) {
            mfp.initialize(mContext, deviceInfo, this);
        }
    }

    @Override
    public void onResultInitialize(String s) {
        Log.d(TAG, "MFP onResultInitialize  " + s);
        // getErrorCode returns 999 when s is not JSON or lacks an integer errorCode, and anything
        // other than ErrorCode.KMPF_SUCCESS fails the job here.
        int errorCode = getErrorCode(s);
        if (!(errorCode == ErrorCode.KMPF_SUCCESS)) {
            setPrintJobFailed(mPrintJob, Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY));
            return;
        }

        try {
            final JSONObject printParamForMfpPrintJsonObject = new JSONObject();
            final JSONObject printParamJsonObject = new JSONObject();
            // A null job cannot be printed; setPrintJobFailed only logs in that case but still
            // notifies the listener.
            if (mPrintJob != null) {
                // Posting to the same main looper as the constructor's runnable queues this work
                // behind it, so mPrintInfo and mParcelFileDescriptor have been read, if those
                // reads succeeded, before createKmpfMfpPrintParam uses them.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The temp file is written at this point, so the later cancel branch
                            // and every failure path must remove it through deleteTempFile.
                            JSONObject kmpfMfpPrintParamJsonObject= createKmpfMfpPrintParam();
                            printParamJsonObject.put("KMPFMfpPrintParam",kmpfMfpPrintParamJsonObject);
                            printParamForMfpPrintJsonObject.put("PrintParam", printParamJsonObject);

                            // The MfpInfo sent to print is a fresh copy parsed from the device
                            // string, with the authentication fields from addUserauthParam written
                            // into it.
                            final JSONObject infojObject = new JSONObject(mMfpDevice.mfpInfoJsonString);
                            JSONObject modifiedjObject=addUserauthParam(infojObject);
                            printParamForMfpPrintJsonObject.put("MfpInfo",modifiedjObject);

                            // The key is regenerated per print, so cancel() can only target the
                            // print started last.
                            cancelKey = String.valueOf(System.currentTimeMillis());
                            if (!isPrintOperationCancelled) {
                                mfp.print(cancelKey, printParamForMfpPrintJsonObject.toString());
                            } else {
                                // A cancel that came after the temp file was written but before
                                // printing removes the file here; no result is reported to the
                                // PrintJob or the listener on this path.
                                deleteTempFile();
                            }
                        } catch (Exception e) {
                            // e.g. no temp file could be made, or the job info was not read
                            setPrintJobFailed(mPrintJob, Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY));
                        }
                    }
                });
            } else {
                setPrintJobFailed(mPrintJob, Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY));
            }
        } catch (Exception e) {
            setPrintJobFailed(mPrintJob, Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY));
        }
    }

    @Override
    public void onResultGetPrintMenuList(String s) {

        Log.d(TAG, s);
    }

    @Override
    public void onResultSaveDefaultSetting(String s) {
    }

    @Override
    public void onResultControlFavoriteSettingDb(String s) {
    }

    @Override
    public void onResultGetProhibitCombCheckResults(String s) {
    }

    @Override
    public void onResultSaveDisplayName(String s) {
    }

    @Override
    public void onResultGetAuthSetting(String s) {
        Log.d(TAG, "onResultGetAuthSetting " + s);

    }

    @Override
    public void onResultSaveAuthSetting(String s) {
    }

    @Override
    public void onResultPrint(String s) {
        Log.d(TAG, "onResultPrint " + s);
        // Same parsing as for initialize: only an errorCode equal to ErrorCode.KMPF_SUCCESS
        // completes the job, and unparsable text fails it.
        int errorCode = getErrorCode(s);
        if (errorCode == ErrorCode.KMPF_SUCCESS) {
            setPrintJobSucceed(mPrintJob);
        } else {
            setPrintJobFailed(mPrintJob, Util.getValueFromAssetString(mContext, IDS_ERR_PRINT_FAILED_KEY));
        }
    }

    @Override
    public void onResultLogin(String s) {
    }

    @Override
    public void onResultScan(String s) {
    }

    @Override
    public void onResultGetScanMenuList(String s) {
    }

    /**
     * Wraps the device's capability, MFP and MIB JSON strings into one object for mfp.initialize,
     * adding id 2, isCurrentDevice true and displayName taken from the MFP info's productName.
     */
    public String createDeviceInfoParamString(MfpDevice device) {

        String resultString = "";
        try {
            String kmpfMibInfoJsonString = device.mibInfoJsonString;
            String mfpInfoJsonString = device.mfpInfoJsonString;
            String deviceCapabilityJsonString = device.deviceCapabilityJsonString;

            JSONObject rootObject = new JSONObject();

            rootObject.put("DeviceCapability", new JSONObject(deviceCapabilityJsonString));
            rootObject.put("MfpInfo", new JSONObject(mfpInfoJsonString));
            rootObject.put("MibInfo", new JSONObject(kmpfMibInfoJsonString));
            rootObject.put("id", 2);
            rootObject.put("isCurrentDevice", true);
            // mfpInfoJsonString is parsed a second time here, and a missing productName throws
            // JSONException like a bad JSON string.
            rootObject.put("displayName", new JSONObject(mfpInfoJsonString).getString("productName"));


            resultString = rootObject.toString();
        } catch (JSONException e) {
            Log.d(TAG, "createDeviceInfoString : " + e.getMessage() + ":");
        }
        return resultString;
    }

    /**
     * The temp file is deleted first, then fail() is posted to the main looper, where Android's
     * PrintJob is meant to be called, and exceptions from fail() are dropped.
     */
    private void setPrintJobFailed(final PrintJob printJob, final String errorString) {

        deleteTempFile();
        if (printJob != null) {

            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.fail(errorString);
                    }catch (Exception e){

                    }
                }
            });

        } else {
            AppLog.error(TAG, "printJob is null at setPrintJobFailed");
        }

        // The listener is told the job ended right away, even though fail() has only been queued
        // and has not run yet.
        mListener.onJobComplete(this);
    }

    /**
     * Mirrors setPrintJobFailed: delete the temp file, post complete() to the main looper, then
     * notify the listener immediately.
     */
    private void setPrintJobSucceed(final PrintJob printJob) {
        deleteTempFile();
        if (printJob != null) {

            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.complete();
                    }catch (Exception e){

                    }
                }
            });
        }
        else
        {
            AppLog.error(TAG,"printJob is null at setPrintJobSucceed");
        }

         mListener.onJobComplete(this);
    }

    /**
     * Parses a result string of the form {"errorCode": n}; any parse error or missing key keeps
     * the initial value.
     */
    int getErrorCode(String s) {

        int errorCode = 999;
        try {
            JSONObject errorObject = new JSONObject(s);
            errorCode = errorObject.getInt("errorCode");
        } catch (Exception e) {

        }
        return errorCode;
    }

    /**
     * Returns true only when an Mfp exists and a cancel request was sent; the request uses
     * whatever cancelKey holds at that moment.
     */
    public boolean cancel() {
        // The flag is set even when nothing is running yet, so a later execute() skips initialize.
        isPrintOperationCancelled = true;
        boolean result = true;

        if (mfp != null) {
            mfp.cancelByKey(cancelKey);
        } else {
            // false means execute() has not created the Mfp yet, and no cancel request is sent.
            result = false;
        }
        return result;
    }



    public PrintJob getPrintJob() {
        return mPrintJob;
    }

    /**
     * The ID is the fixed prefix followed by getCurrentTime's hex digits; it is null only when
     * mContext is null, which puts no driverJobID key into the params.
     */
    private String createDriverJobId() {

        String jobid = null;
        if (mContext != null) {
            jobid = "ACDE48";
            jobid += getCurrentTime();
        }
        else
        {
            AppLog.error(TAG,"mContext is null at createDriverJobId");
        }
        return jobid;
    }

    /**
     * Formats the UTC time as "MMddHHmmssSSSS", cuts it back into fields and re-emits each as hex.
     */
    private String getCurrentTime() {

        Date currentDate = new Date();
        // Four S letters pad the milliseconds to four digits, so the string is always 14
        // characters and the fixed indices stay valid.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmssSSSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeString = formatter.format(currentDate);
        Integer mon = Integer.valueOf(timeString.substring(START_INDEX_MONTH, FINISH_INDEX_MONTH));

        Integer day = Integer.valueOf(timeString.substring(START_INDEX_DAY, FINISH_INDEX_DAY));
        Integer hour = Integer.valueOf(timeString.substring(START_INDEX_HOUR, FINISH_INDEX_HOUR));
        Integer min = Integer.valueOf(timeString.substring(START_INDEX_MINUTE, FINISH_INDEX_MINUTE));
        Integer sec = Integer.valueOf(timeString.substring(START_INDEX_SECOND, FINISH_INDEX_SECOND));
        Integer milis = Integer.valueOf(timeString.substring(START_INDEX_MILLIS, FINISH_INDEX_MILLIS));
        // each UTC time field is written as hexadecimal digits
        return String.format("%02x%02x%02x%02x%02x%04x", mon, day, hour, min, sec, milis);

    }
    /**
     * Removes the temp file and then its folder; this is safe to call more than once, since a
     * missing file is skipped.
     */
    private void deleteTempFile() {
        if (mFilePath!=null){

            File tempFile=new File(mFilePath);
            if (tempFile.exists())
            {
                // The folder is deleted only after the file is, and File.delete fails on a
                // non-empty folder, so another file in it keeps the folder in place.
                File folder=tempFile.getParentFile();
                boolean isDeleted=tempFile.delete();
                if (isDeleted){
                    if (folder.exists() && !folder.delete()){
                        AppLog.debug(TAG,"cant delete temp folder at deleteTempFile");
                    }
                }
                else
                {
                    AppLog.error(TAG,"cant delete temp file at deleteTempFile");
                }
            }
        }
    }


    /**
     * Builds the KMPFMfpPrintParam object, writing the print data to a temp file first. On a
     * JSONException the object built so far is returned, so later params may be missing. When no
     * temp file could be made, getAbsolutePath throws, and the caller fails the job.
     */
    private JSONObject createKmpfMfpPrintParam() {

        JSONObject kmpfMfpPrintParamJsonObject=null;
        try {

            File printFile=createPrintFile();
            kmpfMfpPrintParamJsonObject=new JSONObject();
            kmpfMfpPrintParamJsonObject.put("driverJobID",createDriverJobId());
            mFilePath=printFile.getAbsolutePath();
            mFileName=printFile.getName();
            kmpfMfpPrintParamJsonObject.put("printFilePath",mFilePath+"");
            kmpfMfpPrintParamJsonObject.put("printFileName",mFileName+"");

            JSONObject paramObject = new JSONObject();
            // Copies come from the PrintJobInfo read in the constructor runnable; a null
            // mPrintInfo throws NullPointerException here, which the caller's catch turns into a
            // failed job.
            paramObject.put("paramInteger", mPrintInfo.getCopies());
            paramObject.put("isEnable", true);
            kmpfMfpPrintParamJsonObject.put("paramCirculation", paramObject);


            PrintAttributes attributes = mPrintInfo.getAttributes();
            // Without attributes the MFP value 2, the same as monochrome, is sent; colour modes
            // other than monochrome and colour keep Android's own value.
            int color = 2;
            if (attributes != null) {

                color = attributes.getColorMode();

                // Android's monochrome/colour values are swapped for the MFP
                if (color == PrintAttributes.COLOR_MODE_MONOCHROME) {
                    color = 2;
                } else if (color == PrintAttributes.COLOR_MODE_COLOR) {
                    color = 1;
                }
            }

            // getDuplexMode exists only from API 23. On older versions, or without attributes, no
            // paramPrintKind or paramBinding is sent.
            int version = Build.VERSION.SDK_INT;
            // paramPrintKind is 1 for one-sided and 2 for any duplex mode; only duplex adds
            // paramBinding.
            if (version >= Build.VERSION_CODES.M && attributes != null) {
                int duplexMode = attributes.getDuplexMode();
                if (duplexMode == PrintAttributes.DUPLEX_MODE_NONE) {
                    paramObject = new JSONObject();
                    paramObject.put("paramInteger", 1);
                    paramObject.put("isEnable", true);
                    kmpfMfpPrintParamJsonObject.put("paramPrintKind", paramObject);
                } else {
                    paramObject = new JSONObject();
                    paramObject.put("paramInteger", 2);
                    paramObject.put("isEnable", true);
                    kmpfMfpPrintParamJsonObject.put("paramPrintKind", paramObject);
                    // Binding values depend on orientation: portrait gives 3 for long edge and 1
                    // for short edge, while landscape or an unknown media size gives 1 for long
                    // edge and 3 for short edge.
                    int binding = 1;
                    int bindingLandscape = 3;
                    PrintAttributes.MediaSize size = attributes.getMediaSize();
                    if (size != null) {
                        boolean isPort = size.isPortrait();
                        if (isPort) {
                            binding = 3;
                            bindingLandscape = 1;
                        }
                    }

                    if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) {
                        JSONObject bindingParamObject = new JSONObject();
                        bindingParamObject.put("paramInteger", bindingLandscape);
                        bindingParamObject.put("isEnable", true);
                        kmpfMfpPrintParamJsonObject.put("paramBinding", bindingParamObject);
                    } else {
                        JSONObject bindingParamObject = new JSONObject();
                        bindingParamObject.put("paramInteger", binding);
                        bindingParamObject.put("isEnable", true);
                        kmpfMfpPrintParamJsonObject.put("paramBinding", bindingParamObject);
                    }
                }
            }

            paramObject = new JSONObject();
            paramObject.put("paramInteger", color);
            paramObject.put("isEnable", true);
            kmpfMfpPrintParamJsonObject.put("paramColorChoice", paramObject);

            // Everything below this check is sent only when the job carries the advanced JSON
            // option; any key missing from it throws JSONException, which stops the build at that
            // point.
            boolean hasAdvanceOption = mPrintJob.hasAdvancedOption(ADVANCED_OPTIONS_KEY);

            if (hasAdvanceOption) {


                String advanceOptionString = mPrintJob.getAdvancedStringOption(ADVANCED_OPTIONS_KEY);


                JSONObject advanceOptionJsonObject = new JSONObject(advanceOptionString);
                if(advanceOptionJsonObject.getString("userAuthentication").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")){
                  String username =advanceOptionJsonObject.getString("userAuthentication_username");
                   String  password=advanceOptionJsonObject.getString("userAuthentication_password");
                }

                if(advanceOptionJsonObject.get("accountAuthentication").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")){
                  String  username=advanceOptionJsonObject.getString("accountAuthentication_username");
                   String password=advanceOptionJsonObject.getString("accountAuthentication_password");
                }

                //inputTray
              if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_AUTO")){
                  int inputTray =1;
              }

              // The tray starts at 1 and each listed name sets its own number, for example
              // KMPF_VID_PRINT_FEED_TRAY_2 gives 4; TRAY_5 and LCT both give 7, and an unlisted
              // value keeps 1.
              int inputTray=1;
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_MANUAL")){
                    inputTray =2;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_1")){
                    inputTray =3;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_2")){
                    inputTray =4;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_3")){
                    inputTray =5;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_4")){
                    inputTray =6;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_5")){
                    inputTray =7;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_LCT")){
                    inputTray =7;
                }
                if(advanceOptionJsonObject.get("inputTray").equals("KMPF_VID_PRINT_FEED_TRAY_MP")){
                    inputTray =8;
                }

                paramObject=new JSONObject();
                paramObject.put("paramInteger",inputTray);
                paramObject.put("isEnable",true);
                kmpfMfpPrintParamJsonObject.put("paramFeedTray",paramObject);

                //staple

                if(advanceOptionJsonObject.get("staple").equals("KMPF_VID_PRINT_STAPLE_OFF")){
                }

                if(advanceOptionJsonObject.get("staple").equals("KMPF_VID_PRINT_STAPLE_LEFT_CORNER")){
                }

                if(advanceOptionJsonObject.get("staple").equals("KMPF_VID_PRINT_STAPLE_RIGHT_CORNER")){
                }

                if(advanceOptionJsonObject.get("staple").equals("KMPF_VID_PRINT_STAPLE_TWO_POINT_LEFT")){
                }

                if(advanceOptionJsonObject.get("staple").equals("KMPF_VID_PRINT_STAPLE_TWO_POINT_TOP")){
                }
                // When advanced options are present, paramPrintType is always sent with the value
                // 1, whatever staple holds.
                paramObject=new JSONObject();
                paramObject.put("paramInteger",1);
                paramObject.put("isEnable",true);
                kmpfMfpPrintParamJsonObject.put("paramPrintType",paramObject);

                //punch
                boolean punchEnable=false;
                // Taken together, the two checks make punchEnable true exactly when Punch is
                // anything but KMPF_VID_PRINT_PUNCH_OFF, and it is sent as 1 or 0.
                if(advanceOptionJsonObject.get("Punch").equals("KMPF_VID_PRINT_PUNCH_AUTO")){
                    punchEnable=true;
                }
                if(!advanceOptionJsonObject.get("Punch").equals("KMPF_VID_PRINT_PUNCH_OFF")){
                    punchEnable=true;
                }

                paramObject=new JSONObject();
                paramObject.put("paramInteger",punchEnable?1:0);
                paramObject.put("isEnable",true);
                kmpfMfpPrintParamJsonObject.put("paramPunch", paramObject);

                //print range
                int startPage=1;
                int endPage=1;
                boolean allPage=false;
                // A printRange of KMPF_VID_PRINT_PUNCH_OFF means all pages, with start and end
                // left at 1; any other value reads printRangeStart and printRangeEnd as ints, such
                // as 2 and 5.
                if(advanceOptionJsonObject.get("printRange").equals("KMPF_VID_PRINT_PUNCH_OFF")){
                    allPage=true;
                }
                else
                {
                    startPage=advanceOptionJsonObject.getInt("printRangeStart");
                    endPage=advanceOptionJsonObject.getInt("printRangeEnd");
                }
                paramObject=new JSONObject();
                paramObject.put("isAll",allPage);
                paramObject.put("isEnable",true);
                paramObject.put("startPage",startPage);
                paramObject.put("endPage",endPage);
                kmpfMfpPrintParamJsonObject.put("paramPageSelect",paramObject);


                //colate
                boolean collate =false;

                // Collate ends up true only for KMPF_VID_PRINT_PUNCH_AUTO; every other value
                // leaves it false, and it is sent as paramSort.
                if(advanceOptionJsonObject.get("Collate").equals("KMPF_VID_PRINT_PUNCH_AUTO")){
                    collate=true;
                }
                if(advanceOptionJsonObject.get("Collate").equals("KMPF_VID_PRINT_PUNCH_OFF")){
                    collate=false;
                }

                paramObject=new JSONObject();
                paramObject.put("paramBoolean",collate);
                paramObject.put("isEnable",true);
                kmpfMfpPrintParamJsonObject.put("paramSort",paramObject);

                //offset

                boolean offset =false;

                // Offset follows the same rule as Collate and is sent as paramShift.
                if(advanceOptionJsonObject.get("Offset").equals("KMPF_VID_PRINT_PUNCH_AUTO")){
                    offset=true;
                }
                if(advanceOptionJsonObject.get("Offset").equals("KMPF_VID_PRINT_PUNCH_OFF")){
                    offset=false;
                }

                paramObject=new JSONObject();
                paramObject.put("paramBoolean",offset);
                paramObject.put("isEnable",true);
                kmpfMfpPrintParamJsonObject.put("paramShift",paramObject);


            }

        }
        catch (JSONException e) {
        }
        return kmpfMfpPrintParamJsonObject;
    }

    /**
     * Mutates and returns the given MfpInfo object, writing authDevMode and the credential fields
     * chosen from the advanced option; on a JSONException the object is returned as changed so
     * far.
     */
    public JSONObject addUserauthParam(JSONObject infojObject) {

        try {
            // authDevMode first takes the device's userAuthMode, but when parsing finishes every
            // branch below overwrites it through setPublic, setUser, setAccount or
            // setUserAndAccount.
            JSONObject capabilityObject = new JSONObject(mMfpDevice.deviceCapabilityJsonString);
            int userAuthMode = capabilityObject.getInt("userAuthMode");
            infojObject.remove("authDevMode");
            infojObject.put("authDevMode", userAuthMode);

            boolean hasAdvanceOption = mPrintJob.hasAdvancedOption(ADVANCED_OPTIONS_KEY);

            if (hasAdvanceOption) {

                String advanceOptionString = mPrintJob.getAdvancedStringOption(ADVANCED_OPTIONS_KEY);
                JSONObject advanceOptionJsonObject = new JSONObject(advanceOptionString);

                // User credentials are read only when userAuthentication holds the string
                // KMPF_VID_PRINT_PUNCH_OFF; any other value leads to the public settings.
                boolean isUserAccountEnable = advanceOptionJsonObject.getString("userAuthentication").equals("KMPF_VID_PRINT_PUNCH_OFF");
                boolean isUserInfoInput = false;
                boolean isAccountInputEnable = false;
                boolean isAccountInputEmpty = false;
                boolean isUserNameEmpty = true;
                boolean isAccountNameEmpty = true;
                String  password = "";
                String  username="";
                String accPassword="";
                String accName="";


                // The account fields are read only inside the user branch, so account input
                // without user input is never considered.
                if (isUserAccountEnable) {

                    isUserInfoInput = true;
                    username = advanceOptionJsonObject.getString("userAuthentication_username");
                    password = advanceOptionJsonObject.getString("userAuthentication_password");
                    isUserNameEmpty = username.equals("");
                    // When account input is not enabled, isAccountInputEmpty stays false, which is
                    // why the branches below treat enabled and empty separately.
                    if (advanceOptionJsonObject.get("accountAuthentication").equals("KMPF_VID_PRINT_PUNCH_AUTO")) {
                        isAccountInputEnable = true;
                        accName = advanceOptionJsonObject.getString("accountAuthentication_username");
                        accPassword = advanceOptionJsonObject.getString("accountAuthentication_password");
                        // isAccountInputEmpty is true when the account name and password are both
                        // empty.
                        isAccountInputEmpty = (accName.equals("") && accPassword.equals(""));
                    }
                }

                // The branches cover every reachable combination: empty user name with no account
                // input gives public, a user name alone gives user, an account alone gives
                // account, and both filled gives user and account; for example user "a" with empty
                // account fields selects setUser.
                if (!isUserInfoInput) {
                    infojObject = setPublic(infojObject);
                } else if (isUserInfoInput && isUserNameEmpty && !isAccountInputEnable) {
                    infojObject = setPublic(infojObject);
                } else if (isUserInfoInput && isUserNameEmpty && isAccountInputEnable && isAccountInputEmpty) {
                    infojObject = setPublic(infojObject);
                } else if (isUserInfoInput && !isUserNameEmpty && !isAccountInputEnable) {
                    infojObject = setUser(infojObject, username, password);
                } else if (isUserInfoInput && !isUserNameEmpty && isAccountInputEnable && isAccountInputEmpty) {
                    infojObject = setUser(infojObject, username, password);
                } else if (isUserInfoInput && isUserNameEmpty && isAccountInputEnable && !isAccountInputEmpty) {
                    infojObject = setAccount(infojObject, accName, accPassword);
                } else if (isUserInfoInput && !isUserNameEmpty && isAccountInputEnable && !isAccountInputEmpty) {
                    infojObject = setUserAndAccount(infojObject, username, password, accName, accPassword);
                }
            } else {

                infojObject = setPublic(infojObject);
            }

        } catch (JSONException e) {
        }
        return infojObject;
    }

    /**
     * Public mode sets authDevMode 0, userId "Public" and authType 1; any pass or account fields
     * already in the object are left as they were.
     */
    private JSONObject setPublic(JSONObject infojObject) throws JSONException {
        infojObject.remove("authDevMode");
        infojObject.put("authDevMode", 0);

        infojObject.remove("userId");
        infojObject.put("userId", "Public");

        infojObject.remove("authType");
        infojObject.put("authType", 1);

        return infojObject;
    }

    /**
     * User mode sets authDevMode 1 and authType 1 with the given user name and password.
     */
    private JSONObject setUser(JSONObject infojObject, String username, String password) throws JSONException {
        infojObject.remove("authDevMode");
        infojObject.put("authDevMode", 1);

        infojObject.remove("authType");
        infojObject.put("authType", 1);

        infojObject.remove("userId");
        infojObject.put("userId", username);

        infojObject.remove("pass");
        infojObject.put("pass", password);

        return infojObject;
    }

    /**
     * Account mode sets authDevMode 1 and authType 1 with the account name and password, and does
     * not touch userId.
     */
    private JSONObject setAccount(JSONObject infojObject,String  accName, String accPassword) throws JSONException {
        infojObject.remove("authDevMode");
        infojObject.put("authDevMode", 1);

        infojObject.remove("accountId");
        infojObject.put("accountId", accName);

        infojObject.remove("accountPass");
        infojObject.put("accountPass", accPassword);

        infojObject.remove("authType");
        infojObject.put("authType", 1);
        return infojObject;
    }

    /**
     * Combined mode is the only one that sets authType 2; it writes both the user and the account
     * credentials.
     */
    private JSONObject setUserAndAccount(JSONObject infojObject, String username, String password, String  accName, String accPassword) throws JSONException {
        infojObject.remove("authDevMode");
        infojObject.put("authDevMode", 1);

        infojObject.remove("userId");
        infojObject.put("userId", username);

        infojObject.remove("pass");
        infojObject.put("pass", password);

        infojObject.remove("accountId");
        infojObject.put("accountId", accName);

        infojObject.remove("accountPass");
        infojObject.put("accountPass", accPassword);

        infojObject.remove("authType");
        infojObject.put("authType", 2);
        return infojObject;
    }
    /**
     * The File is returned whenever it was constructed, even after a failed write that deleted it;
     * it is null only when mContext is null or the folder could not be made.
     */
    private File createPrintFile() {

        File printFile=null;
        if(mContext!=null) {
      // Files go under the app's folder on external storage, inside a new subfolder per job so
      // that deleteTempFile can remove both.
      String filePath = Environment.getExternalStorageDirectory() + "/Android/data/" + mContext.getPackageName() + "/files/";
            // The folder name uses local time with kk, an hour from 1 to 24, and has one-second
            // resolution, so two jobs within the same second share a folder.
            String folderName=new SimpleDateFormat("yyyy-MM-dd kk-mm-ss").format(new Date());
            String printFileDirPath=filePath+folderName;
            // The name is the current milliseconds, then the job label with path separators
            // replaced, so a label "a/b" becomes "<millis>_a_b" and cannot create a subfolder; a
            // null label becomes "null".
            String fileName = String.valueOf(System.currentTimeMillis()) + FILE_NAME_SEPERATOR
                    + String.valueOf(mPrintInfo.getLabel()).replace(File.separator, FILE_NAME_SEPERATOR);
            File printFileDir = new File(printFileDirPath);
            if (!printFileDir.exists()){
                boolean isCreated = printFileDir.mkdirs();
                if (!isCreated){
                    AppLog.error(TAG,"mkdirs failed at createPrintFile");
                }
            }
            if (printFileDir.exists()) {
              printFile= new File(printFileDirPath + File.separator + fileName);
                try {
                   // createNewFile returns false when the file already exists; then no data is
                   // written, but the File is still returned.
                   boolean fileCreated= printFile.createNewFile();
                   if (fileCreated){
                       // On a failed write the file and then its folder are removed here, because
                       // mFilePath may never be set to point at them.
                       boolean isWrited=writePrintData(printFile);
                       if (isWrited){
                           String abspath=printFile.getAbsolutePath();
                       }
                       else
                       {
                           AppLog.error(TAG,"writePrintData failed at createPrintFile");
                           boolean isdeleted=printFile.delete();
                           if (!isdeleted){
                               AppLog.error(TAG,"file delete failed at createPrintFile");
                           }
                            isdeleted=printFileDir.delete();
                              if (!isdeleted){
                               AppLog.error(TAG,"folder delete failed at createPrintFile");
                           }
                       }
                   }
                   else
                   {
                       AppLog.error(TAG,fileName+"is already exists at createPrintFile");
                   }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            AppLog.error(TAG,"mContext is null at createPrintFile");
        }
        return  printFile;
    }

    /**
     * Returns true only when the copy finished without an exception and the file holds at least
     * one byte, so an empty document counts as a failure.
     */
    private boolean writePrintData(File printFile) {

        boolean result=false;
        if (printFile!=null){
        if (mParcelFileDescriptor!=null)
        {
            boolean successCopy = false;
            FileInputStream is = null;
            FileOutputStream os = null;
            successCopy=true;
            try {
                os=new FileOutputStream(printFile);
                is = new FileInputStream(mParcelFileDescriptor.getFileDescriptor());
                byte[] buffer = null;
                // The loop tries 10240 bytes first, then 5120, 2560 and so on, until an allocation
                // succeeds.
                int size = DEFAULT_BUFFER_SIZE;

                // halve the buffer size until the allocation succeeds
                while (buffer==null){
                    try {
                        buffer=new byte[size];
                    }catch (OutOfMemoryError e){
                        size=size/2;
                        continue;
                    }
                    break;
                }

                // Copies until read returns -1 at the end of the stream, writing only the bytes
                // actually read on each pass.
                while (true){
                    int  numBytesRead = is.read(buffer);
                    if (numBytesRead == -1) {
                        break;
                    }

                    os.write(buffer, 0, numBytesRead);

                }

            } catch (Exception e) {
                e.printStackTrace();
                successCopy=false;
            }
            finally {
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

            // The length check runs after the streams are closed, so it sees everything written to
            // the file.
            if(successCopy){
                long length=printFile.length();
                if(length>0){
                    result=true;
                }

            }

        }
        else
        {
            AppLog.error(TAG,"mParcelFileDescriptor is null at writePrintData");
        }


        }
        else
        {
            AppLog.error(TAG,"printFile is null at writePrintData");
        }

        return result;
    }
}
