package com.dalvolor.mfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerProxyTest {

    /**
     * Only the address is given, and the plugin is expected to build the rest from it, such as the
     * product name.
     */
    private static final String DEVICE = "{\"ipAddr\":\"127.0.0.1\"}";
    private CordovaPlugin devices;

    @Before
    public void launch() {
        devices = Plugins.get(Plugins.launch(), "DeviceManager");
    }

    /**
     * Parses the first answer as a JSON object; any other answer fails the test with a
     * JSONException.
     */
    private JSONObject answer(String action, Object... args) throws Exception {
        return new JSONObject(Plugins.call(devices, action, args));
    }

    /**
     * Builds SNMPv3 settings; with complete false the securityLevel key is left out, which is the
     * case the search rejects.
     */
    private static JSONObject snmpV3(boolean complete) throws Exception {
        JSONObject snmp = new JSONObject().put("version", "KMPF_KID_SNMP_VERSION_V3").put("communityName", "")
                .put("userName", "admin").put("contextName", "").put("authPassword", "authpass")
                .put("authenticationType", "KMPF_KID_SNMP_AUTHENTICATION_TYPE_SHA").put("privPassword", "privpass")
                .put("encryptionAlgorithm", "KMPF_KID_SNMP_ENCYPTION_ALGORITHM_AES");
        return complete ? snmp.put("securityLevel", "KMPF_KID_SNMP_SECURITY_AUTH_PRIV_PASSWORD") : snmp;
    }

    @Test
    public void callsBeforeInitializeAreNotAnswered() throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        devices.execute("registerDevice", new JSONArray().put(DEVICE), callback);
        // The plugin has not been initialized, so after a 300 ms pause the callback is expected to
        // hold no result at all.
        Thread.sleep(300);
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void searchFindsTheDeviceOnlyAtItsAddress() throws Exception {
        assertEquals(0, answer("initialize").getInt("errorCode"));
        Plugins.Callback search = new Plugins.Callback();
        // The arguments are the address, three settings strings and the tag. A found device
        // arrives with keepCallback set, and the closing result clears it and carries errorCode 0.
        devices.execute("searchDevice", new JSONArray().put("127.0.0.1").put("public").put("").put("").put("t1"), search);
        PluginResult found = search.await(1);
        assertTrue(found.getKeepCallback());
        assertEquals("127.0.0.1", new JSONObject(search.message(1)).getString("ipAddr"));
        assertFalse(search.await(2).getKeepCallback());
        assertEquals(0, new JSONObject(search.message(2)).getInt("errorCode"));

        Plugins.Callback elsewhere = new Plugins.Callback();
        devices.execute("searchDevice", new JSONArray().put("192.0.2.10").put("public").put("").put("").put("t2"), elsewhere);
        // With no device at the address, the first answer has a negative errorCode, and no second
        // result has arrived when the size is checked.
        assertTrue(new JSONObject(elsewhere.message(1)).getInt("errorCode") < 0);
        assertEquals(1, elsewhere.results.size());

        Plugins.Callback v3 = new Plugins.Callback();
        devices.execute("searchDeviceWithSnmpSettings", new JSONArray().put("127.0.0.1").put(snmpV3(true)).put("t3"), v3);
        assertEquals("127.0.0.1", new JSONObject(v3.message(1)).getString("ipAddr"));
        Plugins.Callback incomplete = new Plugins.Callback();
        // execute still returns true for incomplete settings; the failure shows only as the ERROR
        // status of the first result.
        assertTrue(devices.execute("searchDeviceWithSnmpSettings",
                new JSONArray().put("127.0.0.1").put(snmpV3(false)).put("t4"), incomplete));
        assertEquals(PluginResult.Status.ERROR.ordinal(), incomplete.await(1).getStatus());
    }

    @Test
    public void cancelEndsTheSearch() throws Exception {
        assertEquals(0, answer("initialize").getInt("errorCode"));
        Plugins.Callback search = new Plugins.Callback();
        devices.execute("searchDevice", new JSONArray().put("127.0.0.1").put("public").put("").put("").put("t5"), search);
        // Cancelling by the search's tag answers 0 and makes the search's next result errorCode 2.
        assertEquals(0, answer("cancel", "t5").getInt("errorCode"));
        assertEquals(2, new JSONObject(search.message(1)).getInt("errorCode"));
    }

    @Test
    public void registeredDevicesAndTheirSettings() throws Exception {
        assertEquals(0, answer("initialize").getInt("errorCode"));
        // The returned index is how later actions name the device. Once unregistered it no longer
        // resolves, so repeating unregister or saveCurrentDevice gives -1.
        int index = answer("registerDevice", DEVICE).getInt("index");
        assertEquals(0, answer("saveCurrentDevice", index).getInt("errorCode"));
        assertEquals("127.0.0.1", answer("getAuthSetting", index).getJSONObject("device").getString("ipAddr"));
        assertEquals(0, answer("unregisterDevice", index).getInt("errorCode"));
        assertEquals(-1, answer("unregisterDevice", index).getInt("errorCode"));
        assertEquals(-1, answer("saveCurrentDevice", index).getInt("errorCode"));
    }

    @Test
    public void deviceInfoAndStatus() throws Exception {
        assertEquals(0, answer("initialize").getInt("errorCode"));
        // The arguments are the device JSON, five strings and the tag; the answer nests the
        // product name under DeviceInfo.MfpInfo.
        JSONObject info = answer("updateDeviceInfo", DEVICE, "model", "serial", "mac", "name", "", "t6");
        assertEquals("MFP 127.0.0.1", info.getJSONObject("DeviceInfo").getJSONObject("MfpInfo").getString("productName"));
        assertEquals(-1, answer("updateDeviceInfo", "{\"ipAddr\":\"192.0.2.10\"}", "", "", "", "", "", "t7")
                .getInt("errorCode"));
        assertEquals(0, answer("updateDeviceInfoWithSnmp", DEVICE, snmpV3(true), "t8").getInt("errorCode"));
        assertEquals("idle", answer("updateDeviceStatus", DEVICE, "t9").getString("status"));
    }

    @Test
    public void resolveDnsGivesTheAddressOrNothing() throws Exception {
        // resolveDns answers a plain string rather than JSON: the address when the name resolves,
        // otherwise an empty string.
        assertEquals("127.0.0.1", Plugins.call(devices, "resolveDns", "localhost"));
        assertEquals("", Plugins.call(devices, "resolveDns", "no-such-printer"));
    }
}
