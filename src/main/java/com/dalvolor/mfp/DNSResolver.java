/*
 * Resolves a host name to an IP string on a background thread and hands it to a listener on the
 * main thread, or hands over an empty address if a timeout elapses first. The lookup result and
 * the timeout runnable both post to the main looper and race on callbackDone under syncObj.
 * Because of this, the listener is called exactly once per resolver.
 */
package com.dalvolor.mfp;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DNSResolver {
    public boolean callbackDone = false;
	public final Object syncObj = new Object();
	public DNSResolverListener mListener = null;

	private class ResultContainer {
		public String host;
		public String ipAddr;
	}

	protected ResultContainer doInBackground(String... params) {
		final String host = params[0];

	    // A failed lookup leaves the address empty, the same value the timeout reports.
	    String ip = "";
	    try {
	        InetAddress inetAddress = InetAddress.getByName(host);
	        if (inetAddress != null) {
	            ip = inetAddress.getHostAddress();
	        }
	    } catch (UnknownHostException e) {
	        e.printStackTrace();
	    }
		ResultContainer ret = new ResultContainer();
		ret.ipAddr = ip;
		ret.host = host;
		return ret;
	}

	protected void onPostExecute(Object result) {

	  	synchronized(syncObj) {
  			// Whichever of this and the timeout runs first wins. For example, with a 2000 ms
  			// timeout and a 5 s lookup, the listener gets an empty address at 2 s and this later
  			// result is dropped.
  			if (callbackDone == false) {
  				callbackDone = true;
				if (mListener != null) {
					mListener.onDNSResolved(((ResultContainer)result).ipAddr, ((ResultContainer)result).host);
				}
  			}
		}

	}

	protected void execute(String host, int timeout, DNSResolverListener listener) {
		mListener = listener;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {

            @Override
            public void run() {

                final ResultContainer result = doInBackground(host);

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        onPostExecute(result);
                    }
                });
            }
        });
        // shutdown lets the queued lookup finish and then releases the thread.
        executor.shutdown();

	    // Report an empty address if the lookup has not finished within the timeout
	    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

	      @Override
	      public void run() {

		  	  synchronized(syncObj) {
		  	  	  if (callbackDone == false) {
		  		  	callbackDone = true;
					if (mListener != null) {
						mListener.onDNSResolved("", host);
					}
				  }
			  }
	      }
	    }, timeout);
	}

    public static void getByName(String host, int timeout, DNSResolverListener listener) {
        DNSResolver resolver = new DNSResolver();
		resolver.execute(host, timeout, listener);
    }
}
