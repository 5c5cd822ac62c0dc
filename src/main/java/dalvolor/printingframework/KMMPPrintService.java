/*
 * Android print service that takes each queued job and routes it either to a discovered MFP or to
 * a storage upload server. A job for an MFP whose full information is already cached goes straight
 * to a print job wrapper. Otherwise a device-info request runs first, and its parsed result is
 * cached and printed. A job for neither goes to the upload path when that is enabled and the
 * printer id matches the configured server. Running wrappers are kept in two lists so cancel
 * requests can find them, and each wrapper removes itself through its completion listener.
 */
package dalvolor.printingframework;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.dalvolor.paragonserver.paragonserver.DPManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KMMPPrintService extends PrintService {
    public static String TAG = "KMMPPrintService";
    /**
     * Devices known by id but not yet queried for full information; entries are added through
     * addMfpDevices.
     */
    public ArrayList<MfpDevice> mMfpDevices = new ArrayList<MfpDevice>();
    /**
     * Static, so devices whose information was fetched stay cached across service instances in the
     * process, and later jobs to the same printer skip the device-info request.
     */
    static private ArrayList<MfpDevice> mMfpDevicesWithDeviceInfo = new ArrayList<MfpDevice>();
    /**
     * Community string handed to every DeviceInfoJob.
     */
    String community = "public";
    /**
     * Printer local ids are this prefix followed by an IP address or a server address.
     */
    public static final String ID_PREFIX =  "KMMPPrintService_";
    private ArrayList<KMPrintJob> mRunningJobs = new ArrayList<KMPrintJob>();
    private ArrayList<KMUploadPrintJob> mRunningUploadJobs = new ArrayList<>();


    private static final int DEFAULT_BUFFER_SIZE = 10*1024;
    /**
     * Holds the most recently queued job. The upload path reads this field while the job is
     * queued; the device-info callback uses the job it was started for.
     */
    public PrintJob mPrintJob = null;
    private ParcelFileDescriptor mParcelFileDescriptor = null;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.d(TAG, " called onCreatePrinterDiscoverySession ");
        KMMPPrinterDiscoverySession kmmpPrinterDiscoverySession = new KMMPPrinterDiscoverySession(this);
        KMMPPrintManager.getInstance().setKMMPPrinterDiscoverySession(kmmpPrinterDiscoverySession);
        return kmmpPrinterDiscoverySession;
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        KMMPPrintManager.getInstance().setCurrentKMMPPrintService(this);
    }


    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.d(TAG, " called onRequestCancelPrintJob ");
        // The MFP list is searched first, and the upload list only when no MFP wrapper matches.
        KMPrintJob kmPrintJob = searchRunningJobList(printJob);
        boolean isCancelled = false;
        if(kmPrintJob != null) {
            // The framework job is cancelled whether or not the wrapper agrees; the wrapper is
            // dropped from the list only when its own cancel returns true.
            if(kmPrintJob.cancel()) {
                mRunningJobs.remove(kmPrintJob);
                isCancelled = printJob.cancel();
            } else {
                isCancelled = printJob.cancel();

            }
        } else {
            KMUploadPrintJob kmUploadPrintJob = searchRunningUploadJobList(printJob);
            if (kmUploadPrintJob != null) {
                if (kmUploadPrintJob.cancel()) {
                    mRunningUploadJobs.remove(kmUploadPrintJob);
                    isCancelled = printJob.cancel();
                } else {
                    isCancelled = printJob.cancel();
                }
            } else {
                // A job with no running wrapper is still cancelled in the framework.
                isCancelled = printJob.cancel();
            }
        }
        Log.d(TAG, " Is cancelled : " + isCancelled);
    }

    /**
     * PrinterのデバイスInfoを取得済みであるか判定する
     */
    private MfpDevice searchMfpDeviceWithDeviceInfoList(PrintJob printJob) {
        for (MfpDevice mfpDevice : mMfpDevicesWithDeviceInfo) {
            // Devices match a job when their localId equals the local id of the job's printer.
            if (mfpDevice.localId.equals(printJob.getInfo().getPrinterId().getLocalId())) {
                return mfpDevice;
            }
        }
        return null;
    }

    private MfpDevice searchMfpDeviceWithoutDeviceInfoList(PrintJob printJob) {
        for (MfpDevice mfpDevice : mMfpDevices) {
            if (mfpDevice.localId.equals(printJob.getInfo().getPrinterId().getLocalId())) {
                return mfpDevice;
            }
        }
        return null;
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The job is marked started before any routing, so every later failure path fails a
        // started job.
        printJob.start();
        mPrintJob = printJob;
        mParcelFileDescriptor = mPrintJob.getDocument().getData();
        // The cached list is checked first; the discovered list only matters when no cached entry
        // matches.
        MfpDevice mfpDeviceWithDeviceInfo = searchMfpDeviceWithDeviceInfoList(printJob);
        if (mfpDeviceWithDeviceInfo == null) {
            MfpDevice mfpDeviceWithoutDeviceInfo = searchMfpDeviceWithoutDeviceInfoList(printJob);
            if (mfpDeviceWithoutDeviceInfo != null) {
                // DeviceInfoで打印機器情報を取得する
                DeviceInfoJob deviceInfoJob = new DeviceInfoJob(this, mfpDeviceWithoutDeviceInfo, community, new DeviceInfoJob.DeviceInfoJobListener() {
                    @Override
                    public void onResult(String deviceInfo) {
                        if (Util.getErrorCode(deviceInfo) == ErrorCode.KMPF_SUCCESS) {
                            // 打印機器情報を取得する後、KMPrintJobで打印を実行する
                            MfpDevice mfpDevice = createMfpDevice(deviceInfo);
                            if (mfpDevice == null) {
                                // The reply did not parse: nothing is cached and the job fails.
                                String message = Util.getValueFromAssetString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
                                setPrintJobFailed(printJob, message);
                                return;
                            }
                            // Only a successfully parsed device is cached, so a later job to this
                            // printer goes straight to printing.
                            mMfpDevicesWithDeviceInfo.add(mfpDevice);
                            executeKMPrintJob(mfpDevice, printJob);
                        } else {
                            // 打印が失敗した
                            String message = Util.getValueFromAssetString(KMMPPrintService.this, IDS_ERR_PRINT_FAILED_KEY);
                            setPrintJobFailed(printJob, message);
                        }
                    }
                });
                deviceInfoJob.execute();
            } else {
                // The upload path is considered only when the storage feature is turned on;
                // otherwise an unknown printer fails at once.
                boolean isCreateStorageInfo = DPManager.getUseParagon(getApplicationContext());
                if (isCreateStorageInfo) {
                    try {
                        JSONObject jsonObject = null;
                        String json = DPManager.getServerInformation(getApplicationContext());
                        jsonObject = new JSONObject(json);
                        // The server id is built the same way as MFP ids, from ID_PREFIX and the
                        // serverAddress field, so it can be compared with the printer's local id.
                        String id = ID_PREFIX + jsonObject.getString("serverAddress");
                        if (id.equals(mPrintJob.getInfo().getPrinterId().getLocalId())) {
                            KMUploadPrintJob kmUploadPrintJob = new KMUploadPrintJob(getApplicationContext(), jsonObject, mPrintJob, new KMUploadPrintJob.JobStatusListener() {
                                @Override
                                public void onJobComplete(KMUploadPrintJob job) {
                                    mRunningUploadJobs.remove(job);
                                }
                            });
                            mRunningUploadJobs.add(kmUploadPrintJob);
                            kmUploadPrintJob.execute();
                        } else {
                            // Neither a known MFP nor the storage server.
                            String message = Util.getValueFromAssetString(this, IDS_ERR_PRINT_FAILED_KEY);
                            setPrintJobFailed(mPrintJob, message);
                        }
                    } catch (Exception e) {
                        // 打印が失敗した
                        String message = Util.getValueFromAssetString(this, IDS_ERR_PRINT_FAILED_KEY);
                        setPrintJobFailed(mPrintJob, message);
                    }
                } else {
                    String message = Util.getValueFromAssetString(this, IDS_ERR_PRINT_FAILED_KEY);
                    setPrintJobFailed(mPrintJob, message);
                }
            }
        } else {
            // すでに打印機器情報を取得しているので、ダイレクトでKMPrintJobで打印を実行する
            executeKMPrintJob(mfpDeviceWithDeviceInfo, printJob);
        }
    }

    public void executeKMPrintJob(MfpDevice device, PrintJob printJob) {
        // The wrapper removes itself from mRunningJobs when it completes, so the list holds only
        // jobs that can still be cancelled.
        KMPrintJob kmPrintJob = new KMPrintJob(getApplicationContext(), device, printJob, new KMPrintJob.JobStatusListener() {
            @Override
            public void onJobComplete(KMPrintJob job) {
                mRunningJobs.remove(job);
            }
        });
        mRunningJobs.add(kmPrintJob);
        kmPrintJob.execute();
    }


    public MfpDevice createMfpDevice(String deviceInfo) {
        MfpDevice mfpDevice = null;
        try {
            // Expects an object with a DeviceInfo member whose MibInfo, MfpInfo and
            // DeviceCapability fields hold JSON text as strings; MibInfo is parsed again to read
            // ipAddr.
            JSONObject json = new JSONObject(deviceInfo);
            JSONObject deviceObject = json.getJSONObject("DeviceInfo");

            final String mibInfoJsonString = deviceObject.getString("MibInfo");
            final String mfpInfoJsonString = deviceObject.getString("MfpInfo");
            String deviceCapabilityJsonString = deviceObject.getString("DeviceCapability");

            // IPアドレスからプリンタIDを作成する
            String ipAddr = new JSONObject(mibInfoJsonString).getString("ipAddr");

            // An ipAddr of a.b.c.d gives the id KMMPPrintService_a.b.c.d, so later jobs to that
            // printer match the cached device by local id.
            String id = ID_PREFIX + ipAddr;
            mfpDevice = new MfpDevice(mibInfoJsonString, mfpInfoJsonString, deviceCapabilityJsonString, id);
        } catch (JSONException e) {
            // On a parse error the exception and the raw reply are logged, and null is returned.
            Log.d(TAG, "Device Info in Session Discovery: "+ e.getMessage() + ":" + deviceInfo);
        }
        return mfpDevice;

    }


    private void setPrintJobFailed(PrintJob job, final String message) {
        if (job != null) {
            final PrintJob printJob = job;
            // エラーメッセージを表示
            Handler handler = new Handler(getMainLooper());
            handler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        printJob.fail(message);
                    } catch (Exception e) {
                    }
                }
            });

        } else {
            AppLog.error(TAG, "printJob is null at setPrintJobFailed");
        }

    }

    /**
     * Matches by equals on the framework job held by each wrapper; wrappers with a null job are
     * logged and skipped.
     */
    private KMPrintJob searchRunningJobList(PrintJob printJob) {
        if (mRunningJobs != null) {
            for (KMPrintJob runningJob : mRunningJobs) {
                PrintJob job = runningJob.getPrintJob();
                if (job != null) {
                    if (job.equals(printJob)) {
                        return runningJob;
                    }
                } else {
                    AppLog.error(TAG, "runningJob is null at searchRunningJobList");
                }
            }
        } else {
            AppLog.error(TAG, "mKMPrintJobs is null at searchRunningJobList");
        }
        return null;
    }

    /**
     * Same search over the upload wrappers.
     */
    private KMUploadPrintJob searchRunningUploadJobList(PrintJob printJob) {
        if (mRunningUploadJobs != null) {
            for (KMUploadPrintJob runningJob : mRunningUploadJobs) {
                PrintJob job = runningJob.getPrintJob();
                if (job != null) {
                    if (job.equals(printJob)) {
                        return runningJob;
                    }
                } else {
                    AppLog.error(TAG, "runningJob is null at searchRunningJobList");
                }
            }
        } else {
            AppLog.error(TAG, "mKMPrintJobs is null at searchRunningJobList");
        }
        return null;
    }

    private static String IDS_ERR_PRINT_FAILED_KEY = "IDS_ERR_PRINT_FAILED";

    /**
     * An entry equal to the new device by MfpDevice.equals is removed first, so the list keeps one
     * copy and the newest instance goes at the end.
     */
    public void addMfpDevices(MfpDevice mfpDevice) {
        if(mfpDevice != null) {
            if (mMfpDevices != null) {
                MfpDevice existingDevice = null;
                // 条件に一致するものを検索
                for (MfpDevice device : mMfpDevices) {
                    if (device.equals(mfpDevice)) {
                        existingDevice = device;
                        break;
                    }
                }
                if(existingDevice!=null) {
                    if(!mMfpDevices.remove(existingDevice)) {
                        AppLog.error(TAG, "remove failed at addMfpDevices");
                    }
                }
                mMfpDevices.add(mfpDevice);
            } else {
                AppLog.error(TAG, "mMfpDevices is null at addMfpDevices");
            }
        } else {
            AppLog.error(TAG, "mfpDevices is null at addMfpDevices");
        }
    }

    @Override
    public void onDisconnected() {
        if (mRunningJobs != null) {
            // Walks from the end, so the indices still to visit stay valid if a cancel removes its
            // own entry from the list.
            for (int i = mRunningJobs.size() - 1; i >= 0; i--) {
                mRunningJobs.get(i).cancel();
            }
        }
        super.onDisconnected();
        KMMPPrintManager.getInstance().setCurrentKMMPPrintService(this);
    }
}
