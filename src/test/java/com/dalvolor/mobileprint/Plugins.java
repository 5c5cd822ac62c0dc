package com.dalvolor.mobileprint;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the JS side: launches the app and calls its plugins as cordova.exec does. */
public final class Plugins {

    private Plugins() {
    }

    public static MainActivity launch() {
        // setup runs create, start and resume, so CordovaActivity has built its web view and
        // plugin manager before get returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Cordova's web view: CordovaActivity gives it the id 100. */
    public static SystemWebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    public static CordovaPlugin get(MainActivity activity, String feature) {
        return webView(activity).getCordovaWebView().getPluginManager().getPlugin(feature);
    }

    /** Records what the plugin sends back. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Callback() {
            // No web view is given, and sendPluginResult is overridden, so results go only to the
            // list.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Plugins may answer from worker threads. The lock guards the list, and notifyAll
            // wakes await.
            synchronized (results) {
                results.add(result);
                results.notifyAll();
            }
        }

        /**
         * Waits until n results have arrived, and returns the n-th. Meanwhile the main looper runs,
         * its clock keeping pace, so that posted and delayed tasks run as they would.
         */
        public PluginResult await(int n) throws InterruptedException {
            // Gives up after 20 s of wall time and reports how many results came.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                // Runs outside the lock, so tasks posted to the main thread can still answer. Each
                // pass moves the looper clock 20 ms, so delayed tasks come due, then waits up to
                // 20 ms for worker threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                synchronized (results) {
                    if (results.size() >= n) {
                        // n counts from 1. Results are never removed, so await(1) after await(2)
                        // still gives the first.
                        return results.get(n - 1);
                    }
                    results.wait(20);
                }
            }
            throw new AssertionError("no result " + n + ", got " + results.size());
        }

        /** The n-th answer as JS gets it; a string without JSON quotes. */
        public String message(int n) throws InterruptedException {
            PluginResult result = await(n);
            // JSON results come back as their JSON text, so callers can parse both kinds alike.
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
        }
    }

    /** Runs one action and waits for its first answer. */
    public static String call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Callback cb = new Callback();
        // Arguments go in the order given, as a JSONArray. false means the plugin does not know
        // the action.
        if (!plugin.execute(action, new JSONArray(args), cb)) {
            throw new AssertionError("invalid action " + action);
        }
        // Only the first answer is read. Later results on a kept callback are ignored.
        return cb.message(1);
    }
}
