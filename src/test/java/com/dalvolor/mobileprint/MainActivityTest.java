/*
 * Starts MainActivity under Robolectric and checks that its web view loaded the bundled index
 * page. It also checks that every plugin declared in the app's Cordova config resolves to the
 * expected class, printing the URL and each pair as it goes.
 */
package com.dalvolor.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/** The app's start, as the README's start command runs it: prints what the started app loaded. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsIndexAndRegistersEveryPlugin() {
        MainActivity activity = Plugins.launch();
        // Cordova's SystemWebView is found by id, and its Robolectric shadow records the last URL
        // it was asked to load.
        String url = shadowOf(Plugins.webView(activity)).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + url);
        assertEquals("file:///android_asset/www/index.html", url);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        Map<String, String> loaded = new TreeMap<>();
        // Names come from the parsed config rather than a fixed list, so a declared plugin missing
        // from the expected map fails the comparison.
        for (PluginEntry entry : parser.getPluginEntries()) {
            String name = Plugins.get(activity, entry.service).getClass().getName();
            System.out.println("  plugin " + entry.service + " -> " + name);
            loaded.put(entry.service, name);
        }
        // Both maps are TreeMaps, so declaration order does not matter, but the names and every
        // class must match exactly.
        Map<String, String> expected = new TreeMap<>();
        expected.put("Logger", "com.dalvolor.logger.LoggerProxy");
        expected.put("PluginCommons", "com.dalvolor.plugincommons.PluginCommonsProxy");
        expected.put("StorageManager", "com.dalvolor.storagemanager.StorageManagerProxy");
        expected.put("NVDataManager", "com.dalvolor.osnativefuncs.NVDataManagerProxy");
        expected.put("OSNativeFuncs", "com.dalvolor.osnativefuncs.OSNativeFuncsProxy");
        expected.put("FileConverter", "com.dalvolor.mfp.FileConverterProxy");
        expected.put("Mfp", "com.dalvolor.mfp.MfpProxy");
        expected.put("DeviceManager", "com.dalvolor.mfp.DeviceManagerProxy");
        expected.put("ParagonServer", "com.dalvolor.paragonserver.ParagonServer");
        expected.put("GoogleDrive", "com.dalvolor.googledrivefuncs.GoogleDriveProxy");
        expected.put("Nfc", "com.dalvolor.nfc.NfcProxy");
        expected.put("WifiManager", "com.dalvolor.wifimanager.WifiManagerProxy");
        expected.put("SMB", "com.dalvolor.smb.SMBProxy");
        assertEquals(expected, loaded);
    }
}
