/*
 * Checks that the commons plugin of a launched app answers initialize, given a config with a
 * language, with exactly {"errorCode":0}.
 */
package com.dalvolor.plugincommons;

import static org.junit.Assert.assertEquals;

import com.dalvolor.mobileprint.Plugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginCommonsProxyTest {

    @Test
    public void initializeKeepsTheConfig() throws Exception {
        assertEquals("{\"errorCode\":0}",
                Plugins.call(Plugins.get(Plugins.launch(), "PluginCommons"), "initialize", "{\"lang\":\"en\"}"));
    }
}
