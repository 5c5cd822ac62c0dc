/*
 * Bridges Java callers to the native MfpLibrary for finding, registering and updating network
 * devices. Each request method gathers its arguments, often adding this device's Wi-Fi IPv4
 * address, and calls a native method together with a callbackId. Results come back through the
 * static callback methods. These look up the listener stored under that callbackId in a map shared
 * by all instances and forward the result, so initialize must register the listener before results
 * arrive. A static flag tracks whether a search started with the global cancel key is still
 * running.
 */
package com.dalvolor.mfp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.HashMap;

public class DeviceManager {
    private static final String TAG = "DeviceManager";
    /**
     * Shared by every instance; in this class entries are added only by initialize and removed
     * only by unregisterNativeCallback, and a later listener with the same callbackId replaces the
     * earlier one.
     */
    static HashMap<String, DeviceManagerListener> callbackMap = new HashMap<String, DeviceManagerListener>();
    /**
     * Static, so isSearching on any instance reports the same state.
     */
    private static boolean searching = false;
    /**
     * Remembers the callbackId of the last global-key search so that its finish callback can clear
     * searching.
     */
    private static String globalCallbackId = "";

    static {
        System.loadLibrary("MfpLibrary");
    }

    public boolean isSearching() {
        return DeviceManager.searching;
    }

    private DeviceManagerListener mListener = null;

    /**
     * The listener must be non-null, since its callbackId is read. It is stored in the map before
     * jniInitialize, so a result reported during that call can already find it.
     */
    public void initialize(Context context, DeviceManagerListener listener) {
        // Keeps the application context rather than the passed one; getHostIpAddress later uses it
        // to reach the Wi-Fi service.
        KmResourceReaderForAnd.setContext(context.getApplicationContext());
        mListener = listener;
        String path = KmResourceReaderForAnd.getDbPath();

        callbackMap.put(mListener.callbackId(), mListener);
        jniInitialize(path, this, mListener.callbackId());
    }

    /**
     * snmpSettingObject must be non-null; its fields fill the native SNMP arguments, with this
     * device's Wi-Fi address inserted after the community name.
     */
    public void searchDevice(String address, SnmpSettingObject snmpSettingObject, String globalCallbackKey, String callbackId) {
        String hostAddress = getHostIpAddress();
        jniSearchDevice(address,
                snmpSettingObject.getVersion(),
                snmpSettingObject.getCommunityName(),
                hostAddress,
                snmpSettingObject.getContextName(),
                snmpSettingObject.getUserName(),
                snmpSettingObject.getSecurityLevel(),
                snmpSettingObject.getAuthenticationType(),
                snmpSettingObject.getAuthPassword(),
                snmpSettingObject.getEncryptionAlgorithm(),
                snmpSettingObject.getPrivPassword(),
                globalCallbackKey,
                callbackId
        );
        // Only searches tagged with this key set searching and record their callbackId; other
        // searches leave the flag untouched.
        if("global_cancel_key".equals(globalCallbackKey)) {
            DeviceManager.searching = true;
            DeviceManager.globalCallbackId = callbackId;
        }
    }

    public void registerDevice(String device, String callbackId) {
        jniRegisterDevice(device, callbackId);
    }

    public void unregisterDevice(int index, String callbackId) {
        jniUnregisterDevice(index, callbackId);
    }

    public void cancel(String targetId, String callbackId) {
        jniCancel(targetId, callbackId);
    }

    public void updateDeviceInfo(String device, String version, String community, String serialNumber, String macAddress, String deviceName, String callbackId) {
        String hostAddress = getHostIpAddress();
        // An empty community sends every SNMP field empty. Otherwise the community goes in the
        // community slot and "public" in the context-name slot, with the version always empty.
        if(community.equals("")) {
            jniUpdateDeviceInfo(device, deviceName, "", "", hostAddress, "", "", "", "", "", "", "", callbackId);
        }
        else {
            jniUpdateDeviceInfo(device, deviceName, "", community, hostAddress, "public", "", "", "", "", "", "", callbackId);
        }
    }

    public void updateDeviceInfoWithSnmp(String device, SnmpSettingObject snmpSettingObject, String deviceName, String callbackId) {
        String hostAddress = getHostIpAddress();
        // A null settings object is treated like an empty community, so every SNMP field is sent
        // empty.
        if(snmpSettingObject == null) {
            jniUpdateDeviceInfo(device, deviceName, "", "", hostAddress, "", "", "", "", "", "", "", callbackId);
        }
        else {
            jniUpdateDeviceInfo(device, deviceName, snmpSettingObject.getVersion(), snmpSettingObject.getCommunityName(), hostAddress, snmpSettingObject.getContextName(), snmpSettingObject.getUserName(), snmpSettingObject.getSecurityLevel(), snmpSettingObject.getAuthenticationType(), snmpSettingObject.getAuthPassword(), snmpSettingObject.getEncryptionAlgorithm(), snmpSettingObject.getPrivPassword(), callbackId);
        }
    }

    public void updateDeviceStatus(String device, String info, String callbackId) {
        String hostAddress = getHostIpAddress();
        jniUpdateDeviceStatus(device, hostAddress, info, callbackId);
    }

    public void saveCurrentDevice(int index, String callbackId) {
        jniSaveCurrentDevice(index, callbackId);
    }

    public void getAuthSetting(int index, String callbackId) {
        jniGetAuthSetting(index, callbackId);
    }

    public void unregisterNativeCallback(String callbackId) {
        // Removing an id that is not present does nothing; after removal, results for that id are
        // dropped.
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.remove(callbackId);
        }
    }

    public String getHostIpAddress() {
        WifiManager wm = (WifiManager) KmResourceReaderForAnd.getContext().getSystemService(Context.WIFI_SERVICE);
        // The address arrives packed with the first octet in the low byte.
        int ip = wm.getConnectionInfo().getIpAddress();

        String hostAddress = ((ip & 0xff)
                +"."+((ip >> 8) & 0xff)
                +"."+((ip >> 16) & 0xff)
                +"."+ ((ip >> 24) & 0xff));
        Log.v("IP Address", hostAddress);
        return hostAddress;
    }

    /**
     * Each callback below ignores results whose callbackId has no registered listener.
     */
    public static void callbackInitialize(String info, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultInitialize(info);
        }
    }

    public static void callbackSearchDeviceFound(String detectDevice, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onDetectSearchDevice(detectDevice);
        }
    }

    public static void callbackSearchDeviceFinish(String info, String callbackId) {
        // Clears searching only when the finishing search is the one recorded by searchDevice with
        // the global key. This happens before the listener runs, so the listener sees the updated
        // state.
        if(DeviceManager.globalCallbackId.equals(callbackId)) {
           DeviceManager.searching = false;
        }
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultSearchDevice(info);
        }
    }

    public static void callbackRegisterDevice(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultRegisterDevice(result);
        }
    }

    public static void callbackUnregisterDevice(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultUnregisterDevice(result);
        }
    }

    public static void callbackCancel(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultCancel(result);
        }
    }

    public static void callbackUpdateDeviceInfo(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultUpdateDeviceInfo(result);
        }
    }

    public static void callbackUpdateDeviceStatus(String status, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultUpdateDeviceStatus(status);
        }
    }

    public static void callbackSaveCurrentDevice(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultSaveCurrentDevice(result);
        }
    }

    public static void callbackGetAuthSetting(String result, String callbackId) {
        if ( callbackMap.containsKey(callbackId) ) {
            callbackMap.get(callbackId).onResultGetAuthSetting(result);
        }
    }

    /**
     * Takes this instance as its callback object along with the listener's callbackId.
     */
    private native void jniInitialize(String xmlPath, Object callback, String callbackId);
    private native void jniSearchDevice(String address, String version, String community, String ipAddress, String contextName, String userName, String authenticationMode, String authenticationType, String authPassword, String encryptionType, String encryptionPassword, String globalCallbackKey, String localCallbackId);
    private native void jniRegisterDevice(String device, String callbackId);
    private native void jniUnregisterDevice(int index, String callbackId);
    private native void jniCancel(String targetId, String callbackId);
    private native void jniUpdateDeviceInfo(String device, String machineName, String version, String community, String ipAddress, String contextName, String userName, String authenticationMode, String authenticationType, String authPassword, String encryptionType, String encryptionPassword, String callbackId);
    private native void jniUpdateDeviceStatus(String device, String ipAddress, String info, String callbackId);
    private native void jniSaveCurrentDevice(int index, String callbackId);
    private native void jniGetAuthSetting(int index, String callbackId);

    /**
     * initialize reads callbackId both as the map key and as the id passed to jniInitialize.
     */
    public interface DeviceManagerListener {
        public void onResultInitialize(String result);
        public void onResultSearchDevice(String result);
        public void onDetectSearchDevice(String result);
        public void onResultRegisterDevice(String result);
        public void onResultUnregisterDevice(String result);
        public void onResultCancel(String result);
        public void onResultUpdateDeviceInfo(String result);
        public void onResultUpdateDeviceStatus(String result);
        public void onResultSaveCurrentDevice(String result);
        public void onResultGetAuthSetting(String result);
        public String callbackId();
    }
}
