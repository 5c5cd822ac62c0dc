/*
 * Exposes a native initialize routine from PluginCommonsLibrary, which is loaded once when the
 * class is initialized.
 */
package com.dalvolor.plugincommons;

public class PluginCommons
{

        static {
        System.loadLibrary("PluginCommonsLibrary");
    }


    public String initialize_(String config) {
        return initialize(config);
    }

    private native String initialize(String config);

}
