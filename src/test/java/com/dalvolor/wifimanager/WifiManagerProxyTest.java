/*
 * Robolectric tests of the WifiManager Cordova plugin against the shadowed Android WifiManager and
 * ConnectivityManager. Actions run either as one synchronous answer, read through answer, or
 * through start, which keeps the callback so its later messages can be read with code. The
 * plugin's timeouts are reached by advancing the paused main looper clock with elapse rather than
 * by waiting. The tests pin down the errorCode values: -2 before initialize or on an enable
 * timeout, 1001 and 1002 while a change or enable waits, 1 and 4 on success, -3 on a change
 * timeout and -5 on cancel.
 */
package com.dalvolor.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The test plays the system: it connects networks and sends the broadcasts Android would send. */
@RunWith(RobolectricTestRunner.class)
public class WifiManagerProxyTest {

    private MainActivity activity;
    private CordovaPlugin wifi;
    private android.net.wifi.WifiManager system;

    @Before
    public void launch() {
        activity = Plugins.launch();
        wifi = Plugins.get(activity, "WifiManager");
        system = (android.net.wifi.WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reads errorCode from the nth message the plugin sent to this callback.
     */
    private int code(Plugins.Callback callback, int n) throws Exception {
        return new JSONObject(callback.message(n)).getInt("errorCode");
    }

    private int answer(String action, Object... args) throws Exception {
        return new JSONObject(Plugins.call(wifi, action, args)).getInt("errorCode");
    }

    /**
     * Asserts that the plugin accepted the action and hands back the callback, so its later
     * messages can be checked.
     */
    private Plugins.Callback start(String action, Object... args) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        assertTrue(wifi.execute(action, new JSONArray(args), callback));
        return callback;
    }

    /**
     * Android stores SSIDs wrapped in double quotes; the returned id is the network id the shadow
     * assigns, 0 for the first network saved.
     */
    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return system.addNetwork(config);
    }

    /** The system joins a network and tells the apps. */
    private void connect(String ssid, int networkId) {
        // The SSID is set without quotes, and getConnectionSsid later answers it in that same
        // form, for example "Home".
        WifiInfo info = system.getConnectionInfo();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network, so the plugin's
        // connectivity receiver sees a finished connection when the broadcast arrives.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void wifiTurnedOn() {
        // Carries the shadow's current Wi-Fi state as the extra; idling the main looper lets the
        // receivers run before the test continues.
        activity.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, system.getWifiState()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward and runs every delayed task that falls due, such as the
     * plugin's timeout timers.
     */
    private static void elapse(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void callsBeforeInitializeFail() throws Exception {
        assertEquals(-2, answer("enableWifi"));
        assertEquals(-2, answer("changeConnection", "Printer", "", ""));
        assertEquals(-2, answer("cancelChangeConnection"));
        // Before initialize, getConnectionSsid gives an empty string rather than an errorCode.
        assertEquals("", Plugins.call(wifi, "getConnectionSsid"));
        assertEquals(0, answer("initialize"));
        // installProfile still answers -2 after a successful initialize.
        assertEquals(-2, answer("installProfile", "profile", "user", "pass"));
    }

    @Test
    public void enableWifiTurnsItOnAndWaitsForAConnection() throws Exception {
        assertEquals(0, answer("initialize"));
        // With Wi-Fi already on, enableWifi answers 5 at once and does not wait.
        assertEquals(5, answer("enableWifi"));
        assertEquals(0, answer("disableWiFi"));
        assertFalse(system.isWifiEnabled());

        Plugins.Callback enable = start("enableWifi");
        assertEquals(1002, code(enable, 1));
        // The 1002 message keeps the callback open so a second message can follow.
        assertTrue(enable.await(1).getKeepCallback());
        assertTrue(system.isWifiEnabled());
        wifiTurnedOn();
        connect("Home", 0);
        assertEquals(4, code(enable, 2));
        assertEquals("Home", Plugins.call(wifi, "getConnectionSsid"));
    }

    @Test
    public void enableAndChangeTimeOut() throws Exception {
        assertEquals(0, answer("initialize"));
        assertEquals(0, answer("disableWiFi"));
        Plugins.Callback enable = start("enableWifi");
        assertEquals(1002, code(enable, 1));
        // No connection arrives within 10 seconds, so the enable ends with -2.
        elapse(10);
        assertEquals(-2, code(enable, 2));

        Plugins.Callback change = start("changeConnection", "Printer", "", "NONE");
        assertEquals(1001, code(change, 1));
        // A change that sees no connection within 30 seconds ends with -3.
        elapse(30);
        assertEquals(-3, code(change, 2));
    }

    @Test
    public void changeConnectionSwitchesAndRestoreGoesBack() throws Exception {
        assertEquals(0, answer("initialize"));
        int office = save("Office");
        system.enableNetwork(office, true);
        connect("Office", office);
        // Asking for the network already connected answers 2 synchronously.
        assertEquals(2, answer("changeConnection", "Office", "", ""));

        Plugins.Callback change = start("changeConnection", "Printer", "secret", "WPA2-PSK");
        assertEquals(1001, code(change, 1));
        assertFalse("the network left is disabled", shadowOf(system).isNetworkEnabled(office));
        // The plugin's new profile is the last network enabled; its id is the first item of the
        // shadow's pair.
        int printer = shadowOf(system).getLastEnabledNetwork().first;
        assertEquals("\"Printer\"", shadowOf(system).getWifiConfiguration(printer).SSID);
        connect("Printer", printer);
        assertEquals(1, code(change, 2));
        assertEquals("Printer", Plugins.call(wifi, "getConnectionSsid"));

        // Restore removes the Printer profile the plugin added, leaving only Office, and enables
        // Office again.
        assertEquals(0, answer("restoreConnection"));
        assertEquals(1, system.getConfiguredNetworks().size());
        assertTrue(shadowOf(system).isNetworkEnabled(office));
    }

    @Test
    public void networkIdZeroIsANetwork() throws Exception {
        assertEquals(0, answer("initialize"));
        // The first saved network gets id 0; this test checks that id 0 is handled as a real
        // network.
        assertEquals(0, save("Printer"));
        Plugins.Callback saved = start("changeConnection", "Printer", "", "NONE");
        // The existing Printer profile is reused, so no second profile is added.
        assertEquals("the saved profile is used", 1, system.getConfiguredNetworks().size());
        connect("Printer", 0);
        assertEquals(1, code(saved, 2));
        assertEquals(0, answer("restoreConnection"));
        assertEquals("the saved profile stays", 1, system.getConfiguredNetworks().size());

        // Once the profile is removed, the plugin's own new profile also gets id 0, and restore
        // must still remove it.
        assertTrue(system.removeNetwork(0));
        Plugins.Callback added = start("changeConnection", "Scanner", "", "NONE");
        assertEquals(0, (int) shadowOf(system).getLastEnabledNetwork().first);
        connect("Scanner", 0);
        assertEquals(1, code(added, 2));
        assertEquals(0, answer("restoreConnection"));
        assertTrue("the profile added is removed", system.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void aCallAgainStopsTheWaitOfTheOneBefore() throws Exception {
        assertEquals(0, answer("initialize"));
        start("changeConnection", "Printer", "", "NONE");
        // The first change's 30-second timer would fire 10 seconds into the second call, which is
        // still inside its own 30 seconds, so the second call's answer must come from the
        // connection.
        elapse(20);
        Plugins.Callback change = start("changeConnection", "Scanner", "", "NONE");
        assertEquals(1001, code(change, 1));
        elapse(15);
        connect("Scanner", shadowOf(system).getLastEnabledNetwork().first);
        assertEquals("the first call's timer does not answer", 1, code(change, 2));

        assertEquals(0, answer("disableWiFi"));
        start("enableWifi");
        // The system is left in the enabling state, and the second enableWifi below still answers
        // 1002.
        shadowOf(system).setWifiState(android.net.wifi.WifiManager.WIFI_STATE_ENABLING);
        elapse(6);
        Plugins.Callback enable = start("enableWifi");
        assertEquals(1002, code(enable, 1));
        // Eleven seconds have now passed since the first enable, past its 10-second limit, but
        // only 5 since the second.
        elapse(5);
        wifiTurnedOn();
        connect("Home", 0);
        assertEquals("the first call's timer does not answer", 4, code(enable, 2));
    }

    @Test
    public void cancelEndsTheChangeAndALaterEnableStillSucceeds() throws Exception {
        assertEquals(0, answer("initialize"));
        Plugins.Callback change = start("changeConnection", "Printer", "", "NONE");
        assertEquals(1001, code(change, 1));
        Plugins.Callback cancel = start("cancelChangeConnection");
        // Cancelling sends -5 to the waiting change and 0 to the cancel call's own callback.
        assertEquals(-5, code(change, 2));
        assertEquals(0, code(cancel, 1));

        // A cancelled change must leave no wait behind that would stop a later enable from
        // reaching 4.
        assertEquals(0, answer("disableWiFi"));
        Plugins.Callback enable = start("enableWifi");
        wifiTurnedOn();
        connect("Home", 0);
        assertEquals(4, code(enable, 2));
    }
}
