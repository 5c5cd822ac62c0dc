/*
 * Checks the key-value store plugin of a launched app: getString answers the given default for a
 * key not yet stored, each put action answers "1", and stored values come back as strings, so the
 * int 3 is read as "3".
 */
package com.dalvolor.osnativefuncs;

import static org.junit.Assert.assertEquals;

import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NVDataManagerProxyTest {

    @Test
    public void putThenGetStringAndInt() throws Exception {
        CordovaPlugin store = Plugins.get(Plugins.launch(), "NVDataManager");
        assertEquals("fallback", Plugins.call(store, "getString", "lastPrinter", "fallback"));
        assertEquals("1", Plugins.call(store, "putString", "lastPrinter", "MFP-1"));
        assertEquals("MFP-1", Plugins.call(store, "getString", "lastPrinter", "fallback"));
        assertEquals("1", Plugins.call(store, "putInt", "copies", 3));
        assertEquals("3", Plugins.call(store, "getInt", "copies", 1));
    }
}
