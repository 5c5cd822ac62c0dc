/*
 * Asks the device manager for full information about one MFP and hands the raw reply string to a
 * listener. execute initializes the manager with a callback object. When initialization succeeds,
 * the callback requests a device-info update built from the device's MIB info string and the
 * community passed in. Every update reply, and any failed initialization or status reply, goes to
 * the listener unchanged, so the caller must read the error code itself.
 */
package dalvolor.printingframework;

import android.content.Context;
import android.util.Log;

import com.dalvolor.mfp.DeviceManager;

public class DeviceInfoJob {
    public static final String ID_PREFIX =  "KMMPPrintService_";

    public static String TAG = KMMPPrintService.TAG;

    Context context;
    MfpDevice mfpDevice;
    String community;
    String ip = "";
    DeviceManager deviceManager = null;
    DeviceInfoJobListener deviceInfoJobListener;
    String cancelKey = "cancelKey";

    private String mCallbackId;

    public interface DeviceInfoJobListener {
        void onResult(String deviceInfo);
    }

    public DeviceInfoJob(Context context, MfpDevice mfpDevice, String community, DeviceInfoJobListener deviceInfoJobListener) {
        this.context = context;
        this.mfpDevice = mfpDevice;
        this.community = community;
        this.deviceInfoJobListener = deviceInfoJobListener;
        // The instance hash code is the callback id passed to the manager on initialize and on
        // each update request, tying replies to this job.
        mCallbackId = String.valueOf(hashCode());
    }

    public void execute() {
        // The manager is fetched once and kept, so a repeated execute call reuses it.
        if (deviceManager == null) {
            deviceManager = Proxy.getDeviceManager();
        }
        deviceManager.initialize(context, new DeviceManager.DeviceManagerListener() {
            @Override
            public String callbackId() {
                return mCallbackId;
            }
            @Override
            public void onResultInitialize(String resultMessage) {

                Log.d(TAG, " DeviceManager onResultInitialize:  " + resultMessage);
                // On a failed initialization no update is requested, and the failure message
                // becomes the job's result.
                if (Util.getErrorCode(resultMessage) == ErrorCode.KMPF_SUCCESS) {
                    // The literal arguments are passed as they stand; the same call is repeated
                    // after a successful status update.
                    deviceManager.updateDeviceInfo(mfpDevice.mibInfoJsonString, "3", community, "public", "initial", cancelKey, mCallbackId);

                } else {
                    deviceInfoJobListener.onResult(resultMessage);
                }
            }

            @Override
            public void onResultRegisterDevice(String resultMessage) {

            }

            @Override
            public void onResultUnregisterDevice(String resultMessage) {

            }

            @Override
            public void onResultUpdateDeviceInfo(String resultMessage) {
                Log.d(TAG, " onResultUpdateDeviceInfo:  " + resultMessage);
                if (Util.getErrorCode(resultMessage) == ErrorCode.KMPF_SUCCESS) {
                    // Both branches end the job the same way; the listener decides from the code
                    // inside the message.
                    deviceInfoJobListener.onResult(resultMessage);
                } else {
                    deviceInfoJobListener.onResult(resultMessage);
                }
            }

            @Override
            public void onDetectSearchDevice(String mfpDevice) {

            }

            @Override
            public void onResultSearchDevice(String resultMessage) {

            }

            @Override
            public void onResultCancel(String resultMessage) {

            }

            @Override
            public void onResultUpdateDeviceStatus(String resultMessage) {
                Log.d(TAG, " onResultUpdateDeviceStatus:  " + resultMessage);
                if (Util.getErrorCode(resultMessage) == ErrorCode.KMPF_SUCCESS) {
                    // A successful status reply triggers the same device-info request as
                    // initialization, so the listener may receive a result from each.
                    deviceManager.updateDeviceInfo(mfpDevice.mibInfoJsonString, "3", community, "public", "initial", cancelKey, mCallbackId);
                } else {
                    deviceInfoJobListener.onResult(resultMessage);
                }
            }

            @Override
            public void onResultSaveCurrentDevice(String resultMessage) {

            }

            @Override
            public void onResultGetAuthSetting(String resultMessage) {

            }
        });
    }
}
