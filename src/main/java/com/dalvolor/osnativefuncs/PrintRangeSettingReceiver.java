/*
 * Broadcast receiver that turns an app-internal capture broadcast into a listener call. A caller
 * gets an already registered instance from register, because the constructor registers itself, and
 * must later call unregister with the same context. After that, sendBroadcast from anywhere in the
 * app triggers onCaptureEvent.
 */
package com.dalvolor.osnativefuncs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class PrintRangeSettingReceiver extends BroadcastReceiver {
	private static final String ACTION_CAPTURE = "com.dalvolor.osnativefuncs.ACTION_CAPTURE";
	private PrintRangeSettingReceiverListener mListener;

	public interface PrintRangeSettingReceiverListener {
		void onCaptureEvent();
	}

	private PrintRangeSettingReceiver(Context context, PrintRangeSettingReceiverListener listener) {
		mListener = listener;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_CAPTURE);
		// From Android 13 a receiver says whether other apps may send to it (Android 14 requires it).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, intentFilter);
		}
	}

	public static PrintRangeSettingReceiver register(Context context, PrintRangeSettingReceiverListener listener) {
		return new PrintRangeSettingReceiver(context, listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a handler at registration, this runs on the main thread, so the listener must
		// not block.
		if (ACTION_CAPTURE.equals(intent.getAction())) {
			mListener.onCaptureEvent();
		}
	}

	/**
	 * Sends an implicit broadcast; with the not-exported registration on Android 13 and later,
	 * only this app's broadcasts reach the receiver.
	 */
	public static void sendBroadcast(Context context) {
		Intent intent = new Intent(ACTION_CAPTURE);
		context.sendBroadcast(intent);
	}

	/**
	 * A null context is ignored, while unregistering an instance that is not registered makes the
	 * platform throw IllegalArgumentException.
	 */
	public void unregister(Context context) {
		if (context != null) {
			context.unregisterReceiver(this);
		}
	}
}
