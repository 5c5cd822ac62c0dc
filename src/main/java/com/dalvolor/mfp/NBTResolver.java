/*
 * Looks up a NetBIOS name with jcifs on a one-off background thread while a main-looper timer
 * races it. Whichever finishes first sets callbackDone under syncObj and notifies the listener,
 * and the other then does nothing. An UnknownHostException from the lookup, or the timeout, yields
 * an empty string. The listener runs on the executor thread if the lookup wins and on the main
 * thread if the timer wins.
 */
package com.dalvolor.mfp;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.netbios.NbtAddress;

public class NBTResolver {
    /**
     * Guarded by syncObj. Set by whichever path notifies first, so the listener is called at most
     * once per resolver.
     */
    public boolean callbackDone = false;
    public final Object syncObj = new Object();
    public NBTResolverListener mListener = null;
    /**
     * Runs on the executor thread and uses only host[0]. ipAddress stays "" if the name isn't
     * found or has no InetAddress.
     */
    protected Void doInBackground(String... host) {
        String ipAddress = "";
        try {
            NbtAddress nbtAddress = NbtAddress.getByName(host[0]);
            if(nbtAddress != null) {
                InetAddress inet = nbtAddress.getInetAddress();
                if(inet != null) {
                    ipAddress = inet.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        synchronized(syncObj) {
            if (!callbackDone) {
                callbackDone = true;
                if (mListener != null) {
                    mListener.onNBTResolved(ipAddress);
                }
            }
        }

        return null;
    }

    protected void execute(final String host, int timeout, final NBTResolverListener listener) {
        mListener = listener;

        // A new executor for each lookup. shutdown right after submitting does not wait; the
        // thread ends once the lookup returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler((Looper.getMainLooper()));
        executor.execute(new Runnable() {
            public void run() {
                doInBackground(host);
            }
        });
        executor.shutdown();
        // タイムアウト時は空文字で通知する
        handler.postDelayed(new Runnable() {
            public void run() {
                // The timer does not stop the lookup; if it wins, the lookup's later result is
                // dropped by the callbackDone check. timeout is in milliseconds, so 3000 delivers
                // "" after three seconds with no answer.
                synchronized (syncObj) {
                    if (!callbackDone) {
                        callbackDone = true;
                        if (mListener != null) {
                            mListener.onNBTResolved("");
                        }
                    }
                }
            }
        }, timeout);

    }

    /**
     * A fresh resolver per call, so callbackDone starts false for every lookup.
     */
    public static void getByName(String host, int timeout, NBTResolverListener listener) {
        NBTResolver resolver = new NBTResolver();
        resolver.execute(host, timeout, listener);
    }
}
