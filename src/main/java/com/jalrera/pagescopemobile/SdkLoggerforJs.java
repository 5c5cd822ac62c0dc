/*
 * Passes log messages to a native library and hands its results to a Java listener. initialize
 * sets the application context on KmResourceReaderForAnd, stores the listener, then passes this
 * object to jniInitialize. callbackInitialize and callbackOutputLog forward results to that
 * listener.
 */
package com.jalrera.pagescopemobile;

import android.content.Context;

import com.dalvolor.mfp.KmResourceReaderForAnd;

public class SdkLoggerforJs {
	private final static String TAG = "SdkLoggerforJs";
	static{
		// Loaded once, when the class is first initialized, so the native methods below can be
		// bound.
		System.loadLibrary("KMPFNative");
	}
	

    /**
     * KmSDKのログをJavaScript側出力するために自身のオブジェクトを渡す
     * @param listener 結果通知先, context コンテキスト
     **/
	public void initialize(SdkLoggerforJsListener listener, Context context){
		KmResourceReaderForAnd.setContext(context.getApplicationContext());
		// The listener is stored before jniInitialize, so a callback made during that call already
		// finds it.
		mListener = listener;
		jniInitialize(this);
	}

    
    /**
     * KmSDKのログをJavaScriptに出力する
     * @param msg:ログメッセージ出力
     **/
	public void outputLog(String msg){
		jniOutputLog(msg);
	}
    
	// --------------------------------
	// callback function
	// --------------------------------
    
    public interface SdkLoggerforJsListener {
    	public void onResultInitialize(String result);
    	public void onReusltOutputLog(String result);
	}
	
    private SdkLoggerforJsListener mListener = null;
	
    public void callbackInitialize(String result) {
		// mListener stays null until initialize runs, so results that arrive earlier are dropped.
		if( mListener != null )
			mListener.onResultInitialize(result);
    }
	
	public void callbackOutputLog(String result) {
		if( mListener != null )
			mListener.onReusltOutputLog(result);
	}
	
    // --------------------------------
    // native method
    // --------------------------------
    private native void jniInitialize(Object obj);
    private native void jniOutputLog(String msg);
}
