/*
 * Starts the Cordova web container and loads the configured launch URL as soon as the activity is
 * created.
 */
package com.dalvolor.mobileprint;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
