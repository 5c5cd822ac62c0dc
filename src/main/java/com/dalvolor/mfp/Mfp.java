/*
 * Loads the native library "MfpLibrary" once and wraps its functions for one caller at a time.
 * initialize must run first: it gives the resource reader the application context, makes this
 * instance's callback id from its hash code, registers the listener under that id in the shared
 * static map, and hands the id to the native initialiser. Each later request forwards its
 * arguments plus that id to a private native method. The static callback methods take a result
 * string and an id, look the id up in the map and pass the result to the matching listener method.
 * unregisterNativeCallback removes the entry, after which results for that id are dropped.
 */
package com.dalvolor.mfp;

import android.content.Context;

import java.util.HashMap;

public class Mfp{
	private static final String TAG = Mfp.class.getSimpleName();
	private MfpListener mListener = null;
	/**
	 * Key of this instance in callbackMap and the last argument of every native call. It is null
	 * until initialize sets it, so requests made before initialize pass a null id.
	 */
	private String mCallbackId = null;

	/**
	 * Shared by all instances and maps callback id to listener. initialize adds to it,
	 * unregisterNativeCallback removes from it, and the static callbacks only read it.
	 */
	static HashMap<String, MfpListener> callbackMap = null;
	
	static{
		// Runs once when the class is first loaded, so the native methods are bound before any
		// instance exists. If the library can't be loaded, class initialisation fails and no Mfp
		// can be created.
		System.loadLibrary("MfpLibrary");
		callbackMap = new HashMap<String, MfpListener>();
	}
	
	public Mfp() {
		
	}
	
	public void initialize(Context context, String xwelSBValue, MfpListener listener) {
		
		KmResourceReaderForAnd.setContext(context.getApplicationContext());
		mListener = listener;
		// Object's identity hash in decimal: a hash of 0x1a2b3c gives "1715004". Calling
		// initialize again on the same instance yields the same id, so the new listener replaces
		// the old entry. Two instances with equal hash codes would share one entry.
		mCallbackId = String.valueOf(hashCode());
		//コールバック登録
		callbackMap.put(mCallbackId, listener);

		// The id passed here has the same form the static callback methods expect as their second
		// argument.
		jniInitialize(xwelSBValue, KmResourceReaderForAnd.getDbPath(), this, mCallbackId);
	}
	
	/**
	 * This and every request method below return void and pass this instance's callback id last,
	 * so any answer can be routed by the static callback of the same name to the registered
	 * listener.
	 */
	public void getPrintMenuList() {
		jniGetPrintMenuList(mCallbackId);
	}
	
	public void getScanMenuList() {
		jniGetScanMenuList(mCallbackId);
	}
	
	public void getAuthSetting() {
		jniGetAuthSetting(mCallbackId);
	}
	
	public void print(String jobTag, String xwelSBValue) {
		jniPrint(jobTag, xwelSBValue, mCallbackId);
	}

	public void saveDefaultSetting(String xwelSBValue) {
		jniSaveDefaultSetting(xwelSBValue, mCallbackId);
	}

	public void cancelByKey(String jobTag) {
		jniCancelByKey(jobTag, mCallbackId);
	}

	public void scan(String jobTag, String xwelSBValue) {
		jniScan(jobTag, xwelSBValue, mCallbackId);
	}

	public void getProhibitCombCheckResults(String printSetting, String prohibitFileName, String scanSetting, String kid){
		jniGetProhibitCombCheckResults(printSetting, prohibitFileName, scanSetting, kid, mCallbackId);
	}

	public void login(String jobTag, String xwausbValue) {
		jniLogin(jobTag, xwausbValue, mCallbackId);
	}

	public void controlFavoriteSettingDb(int favoriteNum, int operation, int reserved1, String jobTag, boolean reset, String targetAuthInfo) {
		jniControlFavoriteSettingDb(favoriteNum, operation, reserved1, jobTag, reset, targetAuthInfo, mCallbackId);
	}

	public void saveAuthSetting(int addressBookNum, String user, String kid, String pass) {
		jniSaveAuthSetting(addressBookNum, user, kid, pass, mCallbackId);
	}

	public void saveDisplayName(int addressBookNum, String displayName) {
		jniSaveDisplayName(addressBookNum, displayName, mCallbackId);
	}

	/**
	 * Calling it twice, or before initialize when the id is null, does nothing. The id itself is
	 * kept, so later requests still carry it.
	 */
	public void unregisterNativeCallback() {
		//コールバック解除
		if(callbackMap.containsKey(mCallbackId)) {
			callbackMap.remove(mCallbackId);
		}
	}
	
	/**
	 * All static callbacks share this pattern: the id selects the listener and the result string
	 * is forwarded unchanged. An id that was never registered, or has been unregistered, is
	 * ignored without error.
	 */
	public static void callbackInitialize(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultInitialize(result);
		}
	}
	
	public static void callbackGetPrintMenuList(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultGetPrintMenuList(result);
		}
	}
	
	public static void callbackGetScanMenuList(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultGetScanMenuList(result);
		}
	}
	
	public static void callbackGetAuthSetting(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultGetAuthSetting(result);
		}
	}
	
	public static void callbackPrint(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultPrint(result);
		}
	}

	public static void callbackSaveDefaultSetting(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultSaveDefaultSetting(result);
		}
	}

	public static void callbackScan(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultScan(result);
		}
	}

	public static void callbackGetProhibitCombCheckResults(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultGetProhibitCombCheckResults(result);
		}
	}

	public static void callbackLogin(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultLogin(result);
		}
	}

	public static void callbackControlFavoriteSettingDb(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultControlFavoriteSettingDb(result);
		}
	}

	public static void callbackSaveAuthSetting(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultSaveAuthSetting(result);
		}
	}

	public static void callbackSaveDisplayName(String result, String callbackId) {
		if(callbackMap.containsKey(callbackId)){
			callbackMap.get(callbackId).onResultSaveDisplayName(result);
		}
	}
	
	/**
	 * Native counterparts of the public methods. Only this one also receives the Mfp instance
	 * itself, typed as Object.
	 */
	private native void jniInitialize(String xwelSBValue, String dbPath, Object mfp, String callbackId);
	
	private native void jniGetPrintMenuList(String callbackId);

	private native void jniGetScanMenuList(String callbackId);

	private native void jniGetAuthSetting(String callbackId);

	private native void jniPrint(String jobTag, String xwelSBValue, String callbackId);
	
	private native void jniSaveDefaultSetting(String xwelSBValue, String callbackId);

	private native void jniCancelByKey(String jobTag, String callbackId);
	
	private native void jniScan(String jobTag, String xwelSBValue, String callbackId);

	private native void jniGetProhibitCombCheckResults(String printData, String sharpProhibitedCmb_MXspr, String scanData, String xwElectronicFilingWinUXValue, String callbackId);
	
	private native void jniLogin(String jobTag, String xwausbValue, String callbackId);

	private native void jniControlFavoriteSettingDb(int favoriteNum, int operation, int reserved1, String jobTag, boolean reset, String targetAuthInfo, String callbackId);
	
	private native void jniSaveAuthSetting(int destinationNumber, String user, String kid, String pass, String callbackId);
	
	private native void jniSaveDisplayName(int addrNum, String name, String callbackId);
	

	//コールバック用インターフェース
	public interface MfpListener {

		/**
		 * One method per static callback above; each receives that request's raw result string.
		 */
		public abstract void onResultInitialize(String result);

		public abstract void onResultGetPrintMenuList(String result);

		public abstract void onResultGetScanMenuList(String result);

		public abstract void onResultGetAuthSetting(String result);

		public abstract void onResultPrint(String result);

		public abstract void onResultSaveDefaultSetting(String result);

		public abstract void onResultScan(String result);

		public abstract void onResultGetProhibitCombCheckResults(String result);

		public abstract void onResultLogin(String result);

		public abstract void onResultControlFavoriteSettingDb(String result);

		public abstract void onResultSaveAuthSetting(String result);

		public abstract void onResultSaveDisplayName(String result);
	}
}
