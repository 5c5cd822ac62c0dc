/*
 * Turns the device's Wi-Fi on and moves it to a chosen network through the platform Wi-Fi service,
 * and reports progress and results to one listener as enum values. enableWifi and changeConnection
 * each report a START value first. Each then hands off to a BroadcastReceiver paired with a
 * CountDownTimer, and whichever of the two fires first stops both and reports the final result.
 * Turning Wi-Fi on chains two waits: the setting checker waits for the enabled state, then starts
 * a connect checker that accepts any Wi-Fi network. Because the setting checker field is still set
 * at that point, the connect checker's answer goes back through the enable-Wi-Fi callback. Shared
 * fields remember the network used before a change and any profile this object added, so
 * restoreConnection and cancelChangeConnection can undo the change.
 */
package com.dalvolor.wifimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.dalvolor.logger.Logger;

import java.util.List;

public class WifiManager {
	private static final String TAG = "WifiManager";
    /**
     * Besides meaning "no network", this value is the failure result of getNetworkIdBySsid and
     * addWiFiConfiguration, and the target id that makes a connect checker accept any Wi-Fi
     * connection.
     */
    private static final int DEFAULT_NETWORK_ID	= -1;
    /**
     * Timeouts in milliseconds. Each is passed to CountDownTimer as both the total length and the
     * tick interval, and the ticks do nothing here.
     */
    private static final int WIFI_SETTING_TIME_OUT	= 10000;
    private static final int NETWORK_CHANGE_TIME_OUT	= 30000;
    /**
     * Key lengths in hex digits: 10 digits give a 40-bit WEP key and 26 give a 104-bit key.
     * makeWifiConfiguration uses them to tell a raw hex key from a text key that must be quoted.
     */
    private static final int WEP40_HEX_LEN		= 10;
    private static final int WEP104_HEX_LEN		= 26;

    /**
     * A listener can receive more than one call per request: a START value first, then the final
     * result.
     */
    public interface WifiManagerListener {
    	public void notifyResultEnableWifi(EnableWiFiResult result);
    	public void notifyResultChangeConnection(ChangeConnectionResult result);
    }
    
    /**
     * getValue exposes an integer code for each result. Errors and cancellation are negative, and
     * the START value is above 1000.
     */
    public enum EnableWiFiResult {
    	/** アプリでWi-Fi Onした：WiFi On*/
    	SUCCESS_WITH_WIFI_ON(4),
        /** 既にWi-Fi Onだったので何もしなかった*/
    	SUCCESS_ALREADY_WIFI_ON(5),
        /** WiFi Onを開始した*/
        START_WIFI_ENABLE(1002),
        /** エラー*/
        ERROR(-2),
        /** Cancel*/
        CANCELED(-5);

    	private final int mVal;
    	
    	private EnableWiFiResult(int val) {
    		mVal = val;
    	}
    	public int getValue(){
    		return mVal;
    	}
    }

    public enum ChangeConnectionResult {
    	/** アプリでWiFi変更した：WiFi切替*/
    	SUCCESS_WITH_CHANGE(1),
    	/** 既に接続先だったので何もしなかった*/
    	SUCCESS_NO_CHANGE(2),
    	/** WiFiプロファイルが無い*/
    	NEED_INSTALL_PROFILE(3),
        /** WiFi変更を開始した*/
        START_CHANGE_WIFI(1001),
        /** パラメータエラー*/
        ERROR_PARAM(-1),
        /** エラー*/
        ERROR_UNKNOWN(-2),
        /** タイムアウト：WiFiが切り替えられなかった場合*/
        ERROR_TIMEOUT(-3),
        /** Cancel*/
        ERROR_CANCELED(-5);

    	private final int mVal;
    	
    	private ChangeConnectionResult(int val) {
    		mVal = val;
    	}
    	public int getValue(){
    		return mVal;
    	}
    }
    
    /**
     * Chosen by getAuthAlgorithmFromString from free text; it selects how makeWifiConfiguration
     * fills in the new profile.
     */
    public enum AuthTypeEnum {
    	AUTH_NON,			// NONE
    	AUTH_WEP,			// WEP
    	AUTH_WPA,			// WPA
    	AUTH_OTHER,
    }
    
	private Context mContext = null;
	private WifiManagerListener mListener = null;
	private android.net.wifi.WifiManager mAndWifiManager = null;
	/**
	 * Set by changeConnection when it drops the current network. restoreConnection enables this
	 * network again and resets the field.
	 */
	private int mBeforeNetworkId = DEFAULT_NETWORK_ID;					//開始前のネットワークID
	/**
	 * Holds the id of the last profile added by addWiFiConfiguration, or -1 when the add did not
	 * succeed.
	 */
	private int mAddedNetworkId = DEFAULT_NETWORK_ID;					//今回登録したNetworkId
	/**
	 * True only after a change has reported SUCCESS_WITH_CHANGE. restoreConnection then disables
	 * the current network before enabling the earlier one.
	 */
	private boolean mChangeSuccessWithChange = false;
	/**
	 * An empty value means no profile has been added, so restoreConnection removes a profile only
	 * when this field is set.
	 */
	private String mAddedSsid = "";
	/**
	 * Set by cancelChangeConnection and cleared when a new request starts. The checker callbacks
	 * read it so they report CANCELED instead of success or error.
	 */
	private boolean mIsCancelled = false;

	private WifiConnectChecker mWifiConnectChecker = null;
	/**
	 * While this field is non-null, the running connect checker belongs to an enableWifi request
	 * rather than to changeConnection.
	 */
	private WifiSettingChecker mWifiSettingChecker = null;

    /**
     * API 23 and later use the connectivity broadcast in WifiConnectChecker, and earlier levels
     * use the Wi-Fi network-state broadcast. The method is protected, so a subclass can override
     * it to choose the branch.
     */
    protected boolean IsMarshmallow() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
	
	/**
	 * With a null context both fields stay null. Most public methods then report ERROR, return
	 * false or return an empty string.
	 */
	public WifiManager(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
			mAndWifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}else{
			Logger.logErrorMessage("constructor context invalid");
		}
	}
	
	/**
	 * Passing null silences every notification, because both call helpers skip a null listener.
	 */
	public void setListener(WifiManagerListener listener) {
		mListener = listener;
	}
	
	/**
	 * WiFiをONにする
	 */
	public void enableWifi(){
		if(mAndWifiManager == null){
			Logger.logErrorMessage("enableWifi mAndWifiManager == null");
			callEnableWifiListener(EnableWiFiResult.ERROR);
			return;
		}
		// Clearing the flag first stops a cancel left over from an earlier request from turning
		// this request into CANCELED.
		mIsCancelled = false;
		if(mAndWifiManager.isWifiEnabled()){
			callEnableWifiListener(EnableWiFiResult.SUCCESS_ALREADY_WIFI_ON);
		}else{
			// START is reported before setWifiEnabled runs, so the listener sees START and then
			// ERROR if the platform refuses.
			callEnableWifiListener(EnableWiFiResult.START_WIFI_ENABLE);
			if(mAndWifiManager.setWifiEnabled(true) == false){
				callEnableWifiListener(EnableWiFiResult.ERROR);
				return;
			}
			//WiFiOnを検知する
			// A wait left by an earlier enableWifi is stopped, so its receiver and timer do not
			// answer this call.
			if(mWifiSettingChecker != null){
				mWifiSettingChecker.stopSettingChecker();
			}
			// The final result comes later: first a wait of up to 10 s for the enabled state, then
			// a wait of up to 30 s for any Wi-Fi connection.
			mWifiSettingChecker = new WifiSettingChecker();
			mWifiSettingChecker.startSettingChecker();
		}
	}

	/**
	 * Returns true when Wi-Fi is already off; otherwise returns what setWifiEnabled(false)
	 * returns. The listener is not notified.
	 */
	public boolean disableWiFi(){
		if(mAndWifiManager == null){
			Logger.logErrorMessage("disableWiFi mAndWifiManager == null");
			return false;
		}
		boolean result = true;
		if(mAndWifiManager.isWifiEnabled()){
			result = mAndWifiManager.setWifiEnabled(false);
		}
		return (result);
	}

	/**
	 * 指定の無線LANに接続を変更する
	 * @param strSsid
	 * @param password
	 * @param security
	 */
	public void changeConnection(String strSsid, String password, String security){
		// Reset here so that a later restoreConnection disables the current network only if this
		// call succeeds.
		mChangeSuccessWithChange = false;
		
		if(strSsid == null || strSsid.length() <= 0){
			Logger.logErrorMessage("changeConnection ssid invalid");
			//通知はしない
			return;
		}
		if(mAndWifiManager == null){
			Logger.logErrorMessage("changeConnection mAndWifiManager == null");
			callChangeConnectionListener(ChangeConnectionResult.ERROR_UNKNOWN);
			return;
		}
	    // Wi-Fi must already be on; this method does not turn it on.
	    if(mAndWifiManager.isWifiEnabled() == false){
	    	Logger.logErrorMessage("changeConnection isWifiEnabled() == false");
			callChangeConnectionListener(ChangeConnectionResult.ERROR_UNKNOWN);
	        return;
	    }
		
	    ChangeConnectionResult result = ChangeConnectionResult.ERROR_UNKNOWN;
		WifiInfo info = mAndWifiManager.getConnectionInfo();
		if (info != null){
			String strBeforeSsid = info.getSSID();
			// getSSID()はダブルクォートで囲まれた値を返すことがあるので除去して比較する
			if(strBeforeSsid.replace("\"", "").equals(strSsid)){
				// 既に接続しているので、成功とする
				callChangeConnectionListener(ChangeConnectionResult.SUCCESS_NO_CHANGE);
				return;
			}
			
			// 既に接続している場合は、強制的に接続を切る
			mBeforeNetworkId = info.getNetworkId();
			// getNetworkId gives -1 when the device is not associated, so there is then nothing to
			// disable and nothing to restore later.
			if (mBeforeNetworkId != DEFAULT_NETWORK_ID) {
				mAndWifiManager.disableNetwork(mBeforeNetworkId);
			}
		}
		
		// START is sent only after the already-connected check, so SUCCESS_NO_CHANGE is reported
		// on its own.
		callChangeConnectionListener(ChangeConnectionResult.START_CHANGE_WIFI);
		
		int networkId = getNetworkIdBySsid(strSsid);
		// -1 means not configured, so a new profile is added. Ids start at 0.
		if (networkId == DEFAULT_NETWORK_ID) {
			//未登録の場合は設定を追加する
			networkId = addWiFiConfiguration(strSsid, password, security);
		}
		
		// With the second argument true, other networks are disabled. A true return means the
		// request was accepted, not that the device has connected.
		if(mAndWifiManager.enableNetwork(networkId, true)) {
			mIsCancelled = false;
			// A check left by an earlier changeConnection is stopped, so its receiver and timer do
			// not answer this call. The check of enableWifi is left to end on its own.
			if(mWifiConnectChecker != null && mWifiSettingChecker == null) {
				mWifiConnectChecker.stopChecker();
			}
			// The checker matches by network id, so a profile found by the lookup and a newly
			// added one are handled the same way.
			mWifiConnectChecker = new WifiConnectChecker(networkId, strSsid);
			mWifiConnectChecker.startChecker();
		} else {
			// 接続成功できなかった場合
			callChangeConnectionListener(ChangeConnectionResult.ERROR_UNKNOWN);
			return;
		}
	}

	/**
	 * 無線LANへの接続をキャンセルする
	 */
	public void cancelChangeConnection(){
		// While Wi-Fi is still turning on there is no connect checker yet, so nothing is stopped
		// here. The flag then makes the later connect checker report CANCELED through the
		// enable-Wi-Fi callback.
		mIsCancelled = true;
		if(mWifiConnectChecker != null) {
			mWifiConnectChecker.stopChecker();
			mWifiConnectChecker = null;
			// Removes any profile this object added and enables the network that was connected
			// before the change.
			restoreConnection();

			// When the running checker belongs to enableWifi, cancelling also switches Wi-Fi off
			// and answers through the enable-Wi-Fi callback.
			if(mWifiSettingChecker != null){
				//WiFi切り替え時のキャンセル時の処理
				disableWiFi();
				callEnableWifiListener(EnableWiFiResult.CANCELED);
				mWifiSettingChecker = null;
			}else{
				callChangeConnectionListener(ChangeConnectionResult.ERROR_CANCELED);
			}
		}
	}

	/**
	 * 無線LAN接続を開始前の状態に復元する
	 * @return
	 */
	public boolean restoreConnection(){
		if(mAndWifiManager == null){
			Logger.logErrorMessage("restoreConnection mAndWifiManager == null");
			return (false);
		}
		// The three steps run in order: disable the network this object switched to, remove the
		// added profile, then enable the earlier network. Each step resets its field, so calling
		// this a second time does nothing and returns true.
		WifiInfo info = mAndWifiManager.getConnectionInfo();
		boolean result = true;
		
		if (info != null && mChangeSuccessWithChange == true) {
			mAndWifiManager.disableNetwork(info.getNetworkId());
			mChangeSuccessWithChange = false;
		}
	
	    if(mAddedSsid.length() > 0){
	        removeConnectionInfo(mAddedSsid);
	        mAddedSsid = "";
	    }
		
		// The result is false only when the platform refuses to enable the earlier network.
		if(mBeforeNetworkId != DEFAULT_NETWORK_ID) {
			result = mAndWifiManager.enableNetwork(mBeforeNetworkId, true);
			mBeforeNetworkId = DEFAULT_NETWORK_ID;
		}
		return (result);
	}
	
	/**
	 * 接続しているアクセスポイントのSSIDを取得する
	 * @return SSIDまたは空文字
	 */
	public String getConnectionSsid(){
		if(mAndWifiManager == null){
			Logger.logErrorMessage("getConnectionSsid mAndWifiManager == null");
			return "";
		}
		WifiInfo info = mAndWifiManager.getConnectionInfo();
		
		String ssid = "";
		if(info != null){						// Wifi接続ならば
			ssid = info.getSSID();
		}
		// The quotes are stripped so the value compares directly with the plain SSIDs passed to
		// changeConnection.
		return ssid.replace("\"", "");
	}

	/**
	 * Both helpers drop the result when no listener is set.
	 */
	private void callEnableWifiListener(EnableWiFiResult result){
		if(mListener != null){
			mListener.notifyResultEnableWifi(result);
		}
	}
	private void callChangeConnectionListener(ChangeConnectionResult result){
		if(mListener != null){
			mListener.notifyResultChangeConnection(result);
		}
	}

	/**
	 * Waits up to 30 s for Wi-Fi to connect to the target network id. The receiver and the timer
	 * race, and the first one to finish stops both. A target id of -1 with an empty SSID accepts
	 * any Wi-Fi connection.
	 */
	private class WifiConnectChecker extends BroadcastReceiver {
		private CountDownTimer mTimer = null;
		private int mTargetNetworkId = DEFAULT_NETWORK_ID;
		private String mTargetSsid = "";

		private WifiConnectChecker(int targetNetworkId, String targetSsid){
			mTargetNetworkId = targetNetworkId;
			mTargetSsid = targetSsid;
		}

		private void startChecker() {
			if (IsMarshmallow()){
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mContext.registerReceiver(this, intentFilter);
			} else {
				mContext.registerReceiver(this, new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
			}
			mTimer = new CountDownTimer(NETWORK_CHANGE_TIME_OUT, NETWORK_CHANGE_TIME_OUT) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					Logger.logErrorMessage("WifiConnectChecker TIMEOUT");
					// The checker is stopped before reporting, so the receiver cannot fire after
					// the result has been sent.
					stopChecker();
					onWifiConnectCheckerTimeOut();
				}
			};
			mTimer.start();
		}

		/**
		 * unregisterReceiver throws if the receiver is not registered. Catching that here lets
		 * stopChecker run again, for example from cancelChangeConnection after the checker has
		 * already stopped itself.
		 */
		public void stopChecker(){
			if (mContext != null) {
				try{mContext.unregisterReceiver(this);} catch(Exception e){e.printStackTrace();}
			}
			if(mTimer != null) {
				mTimer.cancel();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// On API 23 and later the broadcast's extras are not read. The active network is
			// queried instead and must be a connected Wi-Fi network.
			if(IsMarshmallow()){
				if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ) {
					ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					if (activeNetInfo != null) {
						if( activeNetInfo.isConnected() && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)){
							if( isConnectedTargetNetwork(mTargetNetworkId) ){
								stopChecker();
								onWifiConnectCheckerNetworkChanged();
							}
						}
					}
				}
			}else {
				if (!android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					return;
				}
				// Before API 23 the NetworkInfo comes from the broadcast extras. A missing value
				// is ignored, and the checker keeps waiting.
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				NetworkInfo state = extras.getParcelable(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
				if (state == null) {
					return;
				}
				if (state.getState().equals(NetworkInfo.State.CONNECTED)) {
					if( isConnectedTargetNetwork(mTargetNetworkId) ){
						stopChecker();
						onWifiConnectCheckerNetworkChanged();
					}
				}
			}
		}

		/**
		 * Example: with target 5 and a current id of 5 the result is true. With target -1 and an
		 * empty SSID any connection info gives true. The caller has already checked that the
		 * device is connected.
		 */
		private boolean isConnectedTargetNetwork(int targetNetworkId){
			boolean isResult = false;

			if(mAndWifiManager != null){
				WifiInfo info = mAndWifiManager.getConnectionInfo();
				if (info != null){
					if(targetNetworkId == info.getNetworkId() ) {
						isResult = true;
					}
					if( TextUtils.isEmpty(mTargetSsid) && targetNetworkId == DEFAULT_NETWORK_ID ){
						isResult = true;
					}
				}
			}
			return isResult;
		}
	}

	/**
	 * Waits up to 10 s for the Wi-Fi state to become enabled. On success it hands over to a
	 * connect checker that accepts any network.
	 */
	public class WifiSettingChecker extends BroadcastReceiver {
		private CountDownTimer mTimer = null;
		private WifiSettingChecker(){
		}
		private void startSettingChecker() {
			mContext.registerReceiver(this, new IntentFilter(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
			mTimer = new CountDownTimer(WIFI_SETTING_TIME_OUT, WIFI_SETTING_TIME_OUT) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					Logger.logErrorMessage("WifiSettingChecker TIMEOUT");
					stopSettingChecker();
					onWifiSettingCheckerTimeOut();
					// Clearing the field after a timeout makes later cancels and connect results
					// take the changeConnection path.
					mWifiSettingChecker = null;
				}
			};
			mTimer.start();
		}

		private void stopSettingChecker(){
			if (mContext != null) {
				try{mContext.unregisterReceiver(this);} catch(Exception e){e.printStackTrace();}
			}
			if(mTimer != null) {
				mTimer.cancel();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				return;
			}
			// The state is read from the service rather than from the intent. Any other state,
			// such as enabling, is ignored and the wait goes on.
			int wifiState = mAndWifiManager.getWifiState();
			if(wifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
				stopSettingChecker();
				// mWifiSettingChecker is not cleared here; it stays set so the connect checker
				// started next reports through the enable-Wi-Fi callback.
				onWifiSettingCheckerSuccess();
			}
		}
	}

	/**
	 * Both connect handlers clear the checker field first, then choose the callback by whether a
	 * setting checker is recorded.
	 */
	private void onWifiConnectCheckerTimeOut(){
		mWifiConnectChecker = null;
		if(mWifiSettingChecker != null){
			//WiFi切り替え時の処理
			mWifiSettingChecker = null;
			if(mIsCancelled){
				callEnableWifiListener(EnableWiFiResult.CANCELED);
			}else{
				callEnableWifiListener(EnableWiFiResult.ERROR);
			}
		}else{
			if(mIsCancelled){
				callChangeConnectionListener(ChangeConnectionResult.ERROR_CANCELED);
			}else{
				callChangeConnectionListener(ChangeConnectionResult.ERROR_TIMEOUT);
			}
		}
		
	}
	private void onWifiConnectCheckerNetworkChanged(){
		mWifiConnectChecker = null;
		if(mWifiSettingChecker != null){
			//WiFi切り替え時の処理
			mWifiSettingChecker = null;
			if(mIsCancelled){
				callEnableWifiListener(EnableWiFiResult.CANCELED);
			}else{
				callEnableWifiListener(EnableWiFiResult.SUCCESS_WITH_WIFI_ON);
			}
		}else{
			if(mIsCancelled){
				callChangeConnectionListener(ChangeConnectionResult.ERROR_CANCELED);
			}else{
				// This flag lets restoreConnection disable this network later.
				mChangeSuccessWithChange = true;
				callChangeConnectionListener(ChangeConnectionResult.SUCCESS_WITH_CHANGE);
			}
		}
	}
	/**
	 * Reached only when Wi-Fi did not turn on in time; no connect checker is started.
	 */
	private void onWifiSettingCheckerTimeOut(){
		callEnableWifiListener(EnableWiFiResult.ERROR);
	}
	private void onWifiSettingCheckerSuccess(){
		// Passing -1 and an empty SSID makes the checker accept any Wi-Fi connection.
		mWifiConnectChecker = new WifiConnectChecker(DEFAULT_NETWORK_ID, "");
		mWifiConnectChecker.startChecker();
	}

	/**
	 * SSIDからNetworkID取得
	 * @param ssid
	 * @return
	 */
	private int getNetworkIdBySsid(String ssid){
	    // All double quotes are stripped from each stored SSID before an exact, case-sensitive
	    // comparison. The first match wins, and -1 is returned when nothing matches or the list is
	    // null.
	    int rc = DEFAULT_NETWORK_ID;
		
		if(mAndWifiManager == null){
			Logger.logErrorMessage("getNetworkIdBySsid mAndWifiManager == null");
			return (rc);
		}

	    if (!TextUtils.isEmpty(ssid)){
	    	List<WifiConfiguration> wifiConfigurations = mAndWifiManager.getConfiguredNetworks();
	        if (wifiConfigurations != null){
	            for (WifiConfiguration wifiConfiguration : wifiConfigurations){
	                if (!TextUtils.isEmpty(wifiConfiguration.SSID) && ssid.equals(wifiConfiguration.SSID.replace("\"", ""))){
	                	rc = wifiConfiguration.networkId;
	                    break;
	                }
	            }
	        }else{
	        	Logger.logErrorMessage("wifiConfigurations is null at getNetworkIdBySsid");
	        }
	    }else{
	    	Logger.logErrorMessage("ssid is null at getNetworkIdBySsid");
	    }

	    return rc;
	}
	
	private int addWiFiConfiguration(String ssid, String key, String security){
	    WifiConfiguration wifiConfig = new WifiConfiguration();
	    boolean hiddenSSID = true;
	    AuthTypeEnum auth = getAuthAlgorithmFromString(security);
	    
		if(mAndWifiManager == null){
			Logger.logErrorMessage("addWiFiConfiguration mAndWifiManager == null");
			return (DEFAULT_NETWORK_ID);
		}
		if(ssid == null || ssid.length() <= 0){
			Logger.logErrorMessage("addWiFiConfiguration ssid invalid");
			return (DEFAULT_NETWORK_ID);
		}

		mAddedNetworkId = DEFAULT_NETWORK_ID;
    	// A null or empty key forces an open network, whatever the security text says.
    	if (key != null && key.length() > 0){
    		mAndWifiManager.startScan();
    		List<ScanResult> scanResults = mAndWifiManager.getScanResults();
    		if (scanResults != null && 0 < scanResults.size()) {
    			for (int nCnt = 0; nCnt < scanResults.size(); nCnt++) {
    				if (scanResults.get(nCnt).SSID.equals(ssid)){
    					if (!TextUtils.isEmpty(scanResults.get(nCnt).capabilities)){
    						auth = getAuthAlgorithmFromString(security);
    					}
    					break;
    				}
    			}
    		}
    	}else{
    		auth = AuthTypeEnum.AUTH_NON;
    	}
    	
	    // A profile marked hidden makes the platform probe for the SSID even when the access point
	    // does not broadcast it.
	    wifiConfig.hiddenSSID = hiddenSSID;
	    makeWifiConfiguration(ssid, key, auth, wifiConfig);
	    // addNetwork returns -1 on failure. Only a successful add is remembered, so that
	    // restoreConnection can later remove the profile by its SSID.
	    int networkId = mAndWifiManager.addNetwork(wifiConfig);
	    if (networkId != DEFAULT_NETWORK_ID) {
	        mAddedNetworkId = networkId;
	        mAddedSsid = ssid;
	    }
	    // These calls run even when the add failed; the -1 is still returned to changeConnection.
	    mAndWifiManager.saveConfiguration();
	    mAndWifiManager.updateNetwork(wifiConfig);

	    return (networkId);
	}

	/**
	 * WEP is checked before WPA, so a text containing both maps to WEP. For example, "wpa2-psk"
	 * becomes "WPA2-PSK", which gives AUTH_WPA; empty text gives AUTH_OTHER.
	 */
	private AuthTypeEnum getAuthAlgorithmFromString(String security){
		AuthTypeEnum rc = AuthTypeEnum.AUTH_OTHER;

	    if (TextUtils.isEmpty(security)) {
	    	Logger.logErrorMessage("getAuthAlgorithmFromString str empty");
	    	return (rc);
	    }
	   	String uppercase = security.toUpperCase();

	    if (uppercase.contains("WEP")){
	        rc = AuthTypeEnum.AUTH_WEP;
	    } else if (uppercase.contains("WPA")) {
	        rc = AuthTypeEnum.AUTH_WPA;
	    } else if (uppercase.contains("NONE")) {
	        rc = AuthTypeEnum.AUTH_NON;
	    } else {
	        rc = AuthTypeEnum.AUTH_OTHER;
	    }
	    return (rc);
	}
	
	/**
	 * WifiConfiguration作成
	 * @param ssid
	 * @param key
	 * @param auth
	 * @param conf
	 */
	private void makeWifiConfiguration(String ssid, String key, AuthTypeEnum auth,
								WifiConfiguration conf) {
		// Every branch wraps the SSID in double quotes, as the platform expects for text SSIDs.
		// AUTH_NON never reads the key, so a null key is used only there, because
		// addWiFiConfiguration forces AUTH_NON for a null key.
		switch (auth) {
	        case AUTH_NON:
	            conf.SSID = "\"" + ssid + "\"";
	        	conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        	break;

	    	case AUTH_WEP:
	            conf.SSID = "\"" + ssid + "\"";
	            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	            int keyLen = key.length();
	            // A key of 10 or 26 hex digits, such as "0123456789", is stored raw as a hex key.
	            // Any other key, such as "abcde", is stored in quotes as text.
	            if ((keyLen == WEP40_HEX_LEN || keyLen == WEP104_HEX_LEN) && key.matches("[0-9A-Fa-f]*")) {
		            conf.wepKeys[0] = key;
	            } else {
		            conf.wepKeys[0] = "\"" + key + "\"";
	            }
	            conf.wepTxKeyIndex = 0;
	        	break;

	    	case AUTH_WPA:
	            conf.SSID = "\"" + ssid + "\"";
	        	conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	        	conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

	        	conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

	        	conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        	conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

	            // Exactly 64 hex digits are taken as a raw pre-shared key; any other key is quoted
	            // as a passphrase.
	            if(key.matches("[0-9A-Fa-f]{64}")) {
	                conf.preSharedKey = key;
	            } else {
	                conf.preSharedKey = "\"" + key + "\"";
	            }
	        	break;
      
	    	case AUTH_OTHER:
	    	default:
		        // No key management, protocols or ciphers are set here, only the SSID and the
		        // pre-shared key.
		        conf.SSID = "\"" + ssid + "\"";
	            if(key.matches("[0-9A-Fa-f]{64}")) {
	                conf.preSharedKey = key;
	            } else {
	                conf.preSharedKey = "\"" + key + "\"";
	            }
	        	break;
		}
		return;
	}
	
	/**
	 * 接続情報の削除
	 */
	private void removeConnectionInfo(String ssid){
		// The profile is found again by SSID, so the first configured profile with a matching SSID
		// is the one removed.
		int networkId = getNetworkIdBySsid(ssid);
		// The lookup returns -1 when no profile matches. Any other id, 0 included, is removed.
		if ( networkId != DEFAULT_NETWORK_ID){
		    mAndWifiManager.removeNetwork(networkId);
		}
	}


}
