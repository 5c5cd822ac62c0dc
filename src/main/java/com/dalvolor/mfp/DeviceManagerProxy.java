/*
 * Routes Cordova actions to a DeviceManager that is created on first use, and to the DNS and NBT
 * resolvers, then returns their string results to JavaScript. execute reads the JSON arguments and
 * calls one private method per action. Each method forwards the request tagged with mCallbackId
 * and stores the caller's CallbackContext in a per-action field. Results arrive later through the
 * mDmListener methods or the resolver listener methods, and each one sends to the matching stored
 * context. Because each field holds one context, only the latest caller of an action receives its
 * result.
 */
package com.dalvolor.mfp;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both resolver listener interfaces so that resolveDns can pass the plugin itself as
 * the listener; lookup results then arrive in onDNSResolved and onNBTResolved.
 */
public class DeviceManagerProxy extends CordovaPlugin implements DNSResolverListener, NBTResolverListener {

    private static final String TAG = "DeviceManagerProxy";
    /**
     * Created by whichever action runs first. Only initialize hands it the activity and
     * mDmListener; the other actions pass only mCallbackId.
     */
    private DeviceManager m_dm = null;

    /**
     * Each cb field keeps the CallbackContext of the most recent call of its action, and a later
     * call replaces it, so an earlier caller still waiting gets no reply. The fields are never
     * cleared after a reply.
     */
    private CallbackContext cbInitialize = null;
    private CallbackContext cbRegisterDevice = null;
    private CallbackContext cbUnregisterDevice = null;
    private CallbackContext cbSearchDevice = null;
    private CallbackContext cbCancel = null;
    private CallbackContext cbUpdateDeviceInfo = null;
    private CallbackContext cbUpdateDeviceStatus = null;
    private CallbackContext cbSaveCurrentDevice = null;
    /**
     * Set by resolveDns and answered by onDNSResolved, or by onNBTResolved after a fallback.
     */
    private CallbackContext cbResolveDns = null;
    private CallbackContext cbGetAuthSetting = null;

    /**
     * Identifies this plugin instance to DeviceManager. It is sent with every request, returned by
     * callbackId(), and used to unregister in onDestroy.
     */
    private String mCallbackId = String.valueOf(hashCode());

    /**
     * The DNS attempt is given 500 ms. NBT is tried only when DNS yields no address, and it is
     * given 6000 ms.
     */
    private static final int DNS_TIME_OUT_MS = 500;
    private static final int NBT_TIME_OUT_MS = 6000;


    /**
     * Receives each DeviceManager result as a string and forwards it unchanged, with status OK, to
     * the stored context for that action. A result with no stored context is only logged.
     */
    private DeviceManager.DeviceManagerListener mDmListener = new DeviceManager.DeviceManagerListener() {

        @Override
        public String callbackId() {
            return mCallbackId;
        }

        @Override
        public void onResultInitialize(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultInitialize called " + result);
            if (cbInitialize != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbInitialize.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onDetectSearchDevice(String result) {
            Log.d(TAG, "Cordova DM_PROXY onDetectSearchDevice called " + result);
            if (cbSearchDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                // setKeepCallback(true) lets repeated detections reach the same JavaScript
                // callback. The final send in onResultSearchDevice leaves it false, which closes
                // the callback.
                pluginResult.setKeepCallback(true);
                cbSearchDevice.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultSearchDevice(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultSearchDevice called " + result);
            if (cbSearchDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbSearchDevice.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultRegisterDevice(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultRegisterDevice called " + result);
            if (cbRegisterDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbRegisterDevice.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultUnregisterDevice(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultUnregisterDevice called " + result);
            if (cbUnregisterDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbUnregisterDevice.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultCancel(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultCancel called " + result);
            if (cbCancel != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbCancel.sendPluginResult(pluginResult);
            }
        }

        // Serves both updateDeviceInfo and updateDeviceInfoWithSnmp, which share
        // cbUpdateDeviceInfo.
        @Override
        public void onResultUpdateDeviceInfo(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultUpdateDeviceInfo called " + result);
            if (cbUpdateDeviceInfo != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbUpdateDeviceInfo.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultUpdateDeviceStatus(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultUpdateDeviceStatus called " + result);
            if (cbUpdateDeviceStatus != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbUpdateDeviceStatus.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultSaveCurrentDevice(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultSaveCurrentDevice called " + result);
            if (cbSaveCurrentDevice != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbSaveCurrentDevice.sendPluginResult(pluginResult);
            }
        }

        @Override
        public void onResultGetAuthSetting(String result) {
            Log.d(TAG, "Cordova DM_PROXY onResultGetAuthSetting called " + result);
            if (cbGetAuthSetting != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                cbGetAuthSetting.sendPluginResult(pluginResult);
            }
        }
    };

    /**
     * Stops DeviceManager from delivering to this listener id when the plugin is destroyed. If no
     * action ever created m_dm, there is nothing to unregister.
     */
    @Override
    public void onDestroy(){
        if (m_dm != null) {
            m_dm.unregisterNativeCallback(mCallbackId);
        }
    }

    /**
     * Returns false for an unknown action or a null action or context, which Cordova treats as an
     * invalid action. Any exception, such as a JSONException from a missing or mistyped argument,
     * is sent to the context as an error string, and execute still returns true.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        if (action != null && callbackContext != null) {
            try {
                if (action.equals("initialize")) {
                    initialize(callbackContext);
                    ret = true;
                } else if (action.equals("updateDeviceInfo")) {
                    // Reads argument indexes 0 to 4 and then 6, in that order. Index 5 is not
                    // read, and index 6 is passed as the token.
                    updateDeviceInfo(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4), args.getString(6), callbackContext);
                    ret = true;
                } else if (action.equals("updateDeviceInfoWithSnmp")) {
                    updateDeviceInfoWithSnmp(args.getString(0), args.getJSONObject(1), args.getString(2), callbackContext);
                    ret = true;
                } else if (action.equals("registerDevice")) {
                    registerDevice(args.getString(0), callbackContext);
                    ret = true;
                } else if (action.equals("unregisterDevice")) {
                    // getInt throws JSONException if the value is not numeric, and the catch below
                    // turns that into an error reply.
                    unregisterDevice(args.getInt(0), callbackContext);
                    ret = true;
                } else if (action.equals("searchDevice")) {
                    // Reads indexes 0, 1 and 4 as the address, the community name and the token.
                    searchDevice(args.getString(0), args.getString(1), args.getString(4), callbackContext);
                    ret = true;
                } else if (action.equals("searchDeviceWithSnmpSettings")) {
                    searchDeviceWithSnmpSettings(args.getString(0), args.getJSONObject(1), args.getString(2), callbackContext);
                    ret = true;
                } else if (action.equals("cancel")) {
                    cancel(args.getString(0), callbackContext);
                    ret = true;
                } else if (action.equals("updateDeviceStatus")) {
                    updateDeviceStatus(args.getString(0), args.getString(1), callbackContext);
                    ret = true;
                } else if (action.equals("saveCurrentDevice")) {
                    saveCurrentDevice(args.getInt(0), callbackContext);
                    ret = true;
                } else if (action.equals("getAuthSetting")) {
                    getAuthSetting(args.getInt(0), callbackContext);
                    ret = true;
                } else if (action.equals("resolveDns")) {
                    resolveDns(args.getString(0), callbackContext);
                    ret = true;
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
                callbackContext.error(e.toString());
                ret = true;
            } finally {
                Log.d(TAG, "finally");
            }
        }
        return ret;
    }

    /**
     * Reuses an existing DeviceManager but calls its initialize again on every call, passing the
     * current activity and mDmListener.
     */
    private void initialize(CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.initialize(cordova.getActivity(), mDmListener);
        this.cbInitialize = cbContext;
    }

    private void updateDeviceInfo(String ipAddress, String modelName, String serialNumber,
                                  String macAddress, String name, String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.updateDeviceInfo(ipAddress, modelName, serialNumber, macAddress, name, token, mCallbackId);
        this.cbUpdateDeviceInfo = cbContext;
    }

    private void updateDeviceInfoWithSnmp(String ipAddress, JSONObject snmpSettings, String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        // Converts the org.json object to a Gson tree through its string form, then maps it by
        // field name onto SnmpSettingObject. Gson ignores keys that have no matching field.
        String snmpSettingsJson = snmpSettings.toString();
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(snmpSettingsJson);
        Gson gson = new Gson();
        SnmpSettingObject snmpSettingObject = gson.fromJson(element, SnmpSettingObject.class);
        m_dm.updateDeviceInfoWithSnmp(ipAddress, snmpSettingObject, token, mCallbackId);
        this.cbUpdateDeviceInfo = cbContext;
    }

    private void registerDevice(String deviceInfo, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.registerDevice(deviceInfo, mCallbackId);
        this.cbRegisterDevice = cbContext;
    }

    private void unregisterDevice(int index, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.unregisterDevice(index, mCallbackId);
        this.cbUnregisterDevice = cbContext;
    }

    private void searchDevice(String address, String communityName, String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        // Only the second constructor argument, the community name, is filled; the other eight
        // SNMP values are empty strings.
        SnmpSettingObject snmpSettingObject = new SnmpSettingObject("", communityName,
                "", "", "", "", "", "", "");
        m_dm.searchDevice(address, snmpSettingObject, token, mCallbackId);
        this.cbSearchDevice = cbContext;
    }

    private void searchDeviceWithSnmpSettings(String address, JSONObject snmpSettings, String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        String snmpSettingsJson = snmpSettings.toString();
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(snmpSettingsJson);
        Gson gson = new Gson();
        // Same conversion as in updateDeviceInfoWithSnmp. Both search actions report through
        // cbSearchDevice.
        SnmpSettingObject snmpSettingObject = gson.fromJson(element, SnmpSettingObject.class);
        m_dm.searchDevice(address, snmpSettingObject, token, mCallbackId);
        this.cbSearchDevice = cbContext;
    }

    private void cancel(String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.cancel(token, mCallbackId);
        this.cbCancel = cbContext;
    }

    private void updateDeviceStatus(String ipAddress, String token, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.updateDeviceStatus(ipAddress, token, mCallbackId);
        this.cbUpdateDeviceStatus = cbContext;
    }

    private void saveCurrentDevice(int index, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.saveCurrentDevice(index, mCallbackId);
        this.cbSaveCurrentDevice = cbContext;
    }

    private void getAuthSetting(int index, CallbackContext cbContext) {
        if(m_dm == null) {
            m_dm = new DeviceManager();
        }
        m_dm.getAuthSetting(index, mCallbackId);
        this.cbGetAuthSetting = cbContext;
    }

    /**
     * Resolution bypasses DeviceManager. This plugin is the listener, so the reply comes back
     * through onDNSResolved.
     */
    private void resolveDns(String hostName, CallbackContext cbContext) {
        DNSResolver.getByName(hostName, DNS_TIME_OUT_MS, this);
        this.cbResolveDns = cbContext;
    }

    @Override
    public void onDNSResolved(final String ipAddress, final String hostName) {
        // A null or empty address counts as a DNS failure, so the same host name is retried with
        // NBTResolver. Nothing is sent to JavaScript until onNBTResolved runs.
        if (ipAddress != null && !ipAddress.isEmpty()) {
            if (this.cbResolveDns != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ipAddress);
                this.cbResolveDns.sendPluginResult(pluginResult);
            }
        } else {
            NBTResolver.getByName(hostName, NBT_TIME_OUT_MS, this);
        }
    }

    @Override
    public void onNBTResolved(final String ipAddress) {
        // Sends whatever NBTResolver returns with status OK, even a null or empty value, so
        // JavaScript must check the value itself to detect a failure.
        if (this.cbResolveDns != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ipAddress);
            this.cbResolveDns.sendPluginResult(pluginResult);
        }
    }
}
