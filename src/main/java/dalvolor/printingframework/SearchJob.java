package dalvolor.printingframework;

import android.content.Context;
import android.util.Log;

import com.dalvolor.mfp.DeviceManager;
import com.dalvolor.mfp.SnmpSettingObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perform a job to search a device.
 */
public class SearchJob implements
		com.dalvolor.mfp.DeviceManager.DeviceManagerListener {
	String cancelKey;
	public static final String ID_PREFIX = "KMMPPrintService_";
	public static String TAG = "KMMPPrintService";
	/**
	 * The broadcast address marks a network-wide search. All such jobs share one cancel key and
	 * callback id "0"; other jobs use their hashCode, so each gets its own.
	 */
	public static String BROAD_CAST_IP = "255.255.255.255";
	public static String GLOBAL_CANCEL_KEY = "global_cancel_key";
	public static String GLOBAL_CALLBACK_ID = "0";
	private String mCallbackId;

	/**
	 * Called on the result.
	 */
	public interface SearchResultListener {
		void onResult(MfpDevice mfpDevice);
	}

	DeviceManager deviceManager = null;
	Context context;
	String ip;
	String community;
	SearchResultListener searchResultListener;
	MfpDevice mfpDevice = null;
	boolean cancelForSearch = false;

	/**
	 * Constructor. 
	 * 
	 * @param context
	 *            the Context
	 * @param ip
	 * 			  set ip of device to be searched
	 * @param community
	 * 			  set community of device to be searched
	 * @param searchResultListener
	 * 			  set the SearchResultListener
	 */
	public SearchJob(Context context, String ip, String community,
			SearchResultListener searchResultListener) {
		this.context = context;
		this.ip = ip;
		this.community = community;
		this.searchResultListener = searchResultListener;
		
		if (BROAD_CAST_IP.equals(ip)) {
			cancelKey = GLOBAL_CANCEL_KEY;
			mCallbackId = GLOBAL_CALLBACK_ID;
		} else {
			cancelKey = String.valueOf(this.hashCode());
			mCallbackId = String.valueOf(this.hashCode());
		}
	}

	/**
	 * Perform a job to search a device.
	 */
	public void execute() {
		// On its first execute, each job initializes the shared DeviceManager with itself as
		// listener.
		if (null == deviceManager) {
			deviceManager = Proxy.getDeviceManager();
			deviceManager.initialize(context, this);
		}
		// A broadcast search while one is already running cancels it first. The new search then
		// starts from whichever callback comes first, onResultCancel or onResultSearchDevice,
		// while cancelForSearch is set.
		if (GLOBAL_CANCEL_KEY.equals(cancelKey)) {
			if (deviceManager.isSearching()) {
				deviceManager.cancel(GLOBAL_CANCEL_KEY, mCallbackId);
				cancelForSearch = true;
			} else {
				// The job's SNMP community; all other settings left empty.
				SnmpSettingObject snmp = new SnmpSettingObject("", community,
						"", "", "", "", "", "", "");
				deviceManager.searchDevice(ip, snmp, cancelKey, mCallbackId);
			}
		} else {
			SnmpSettingObject snmp = new SnmpSettingObject("", community, "", 	
					"", "", "", "", "", "");
			deviceManager.searchDevice(ip, snmp, cancelKey, mCallbackId);
		}
	}

	/**
	 * Gets the callback ID.
	 * 
	 * @return the callback ID.
	 */
	@Override
	public String callbackId() {
		return mCallbackId;
	}

	/**
	 * Callback method.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	public void onResultInitialize(String result) {
		Log.d(TAG, "Device Info on onResultInitialize: " + result);
	}

	/**
	 * Callback method called when the device is detected.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	public void onDetectSearchDevice(String result) {
		Log.d(TAG, "Device Info on onDetectSearchDevice: " + result);
		try {
			JSONObject jsonObj = new JSONObject(result);
			// Results without ipAddr are logged and dropped. The prefixed id is what
			// MoreOptionsActivity strips for display.
			String printerLocalID=ID_PREFIX+jsonObj.getString("ipAddr");
			mfpDevice = new MfpDevice(result, "", "", printerLocalID);
			if (searchResultListener != null) {
				searchResultListener.onResult(mfpDevice);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Device Info in Session Discovery: " +  e.getMessage() +":"+ result);
		}
	}

	/**
	 * Cancel.
	 */
	public synchronized void cancel() {
		// execute must have run first; before that deviceManager is null. A search queued by
		// execute is dropped too, so nothing starts again.
		cancelForSearch = false;
		deviceManager.cancel(cancelKey, mCallbackId);
	}

	/**
	 * Release the callback.
	 */
	public void releaseCallback() {
		// Later results are dropped, but the search keeps running.
		searchResultListener = null;
	}

	/**
	 * Callback method. Called on the result of the SNMP device search.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	public synchronized void onResultSearchDevice(String result) {
		Log.d(TAG, "onResultSearchDevice" + result);
		// This result ends the cancelled search; start the queued one and clear the flag.
		if(cancelForSearch) {
			SnmpSettingObject snmp = new SnmpSettingObject("", community,
					"", "", "", "", "", "", "");
			deviceManager.searchDevice(ip, snmp, cancelKey, mCallbackId);
			cancelForSearch = false;
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Only a negative errorCode is reported, as onResult(null); other results report
				// nothing, and a missing errorCode is only logged.
				if (searchResultListener != null
						&& jsonObj.getInt("errorCode") < 0) {
					searchResultListener.onResult(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Callback method. Called on the result of the Cancel.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	public synchronized void onResultCancel(String result) {
		Log.d(TAG, "onResultCancel" + result);
		// Only the cancel that execute made for a running broadcast search restarts it, once:
		// whichever of this and the cancelled search's result comes first starts the queued search.
		if (cancelForSearch) {
			SnmpSettingObject snmp = new SnmpSettingObject("", community,
					"", "", "", "", "", "", "");
			deviceManager.searchDevice(ip, snmp, cancelKey, mCallbackId);
			cancelForSearch = false;
		}
	}

	@Override
	public void onResultUpdateDeviceInfo(String result) {
	}

	@Override
	public void onResultUpdateDeviceStatus(String result) {
	}

	@Override
	public void onResultSaveCurrentDevice(String result) {
	}

	@Override
	public void onResultRegisterDevice(String result) {
	}

	@Override
	public void onResultUnregisterDevice(String result) {
	}

	@Override
	public void onResultGetAuthSetting(String result) {
	}
}
