/*
 * Cordova plugin that exposes Mfp to JavaScript. execute maps an action name to a private method,
 * which creates the single Mfp on first use, forwards the parsed arguments and stores the action's
 * CallbackContext in its own field. mMfpListener is registered with Mfp only by initialize. When a
 * result for an action arrives, the listener sends it as an OK string to the context stored for
 * that action. cancel replies at once instead of waiting, and onDestroy unregisters the listener
 * so later results are dropped.
 */
package com.dalvolor.mfp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MfpProxy extends CordovaPlugin{
	private final static String TAG = MfpProxy.class.getSimpleName();
	/**
	 * Created by whichever action runs first and reused afterwards. Results reach JavaScript only
	 * after initialize has run on it, because that is where the listener is registered.
	 */
	private Mfp m_mfp = null;

	/**
	 * Each field holds the latest CallbackContext for one action, written by the matching private
	 * method and read by mMfpListener. A newer call of the same action overwrites it, so only the
	 * most recent caller receives the next result.
	 */
	private CallbackContext cbInitialize = null;
	private CallbackContext cbGetPrintMenuList = null;
	private CallbackContext cbGetScanMenuList = null;
	private CallbackContext cbGetAuthSetting = null;
	private CallbackContext cbPrint = null;
	private CallbackContext cbSaveDefaultSetting = null;
	private CallbackContext cbScan = null;
	private CallbackContext cbCancel = null;
	private CallbackContext cbGetProhibitCombCheckResults = null;
	private CallbackContext cbLogin = null;
	private CallbackContext cbControlFavoriteSettingDb = null;
	private CallbackContext cbSaveAuthSetting = null;
	private CallbackContext cbSaveDisplayName = null;
	
	/**
	 * コンストラクタ
	 */
	public MfpProxy() {
		super();
	}

	@Override
	public void onDestroy() {
		// m_mfp is still null if no action was ever executed.
		if(m_mfp != null) {
			m_mfp.unregisterNativeCallback();
		}
    }
	
	/**
	 * JavaScriptからコールされるメインの処理
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		// Returning false makes Cordova report the action as invalid.
		if((action == null) || (callbackContext == null)) {
			return false;
		}
		
		// Stays false for an unknown action name, so Cordova reports that name as invalid.
		boolean bRet = false;
		
		// Any exception, including a JSONException from a missing or mistyped argument, is logged
		// and sent to the caller as the action's error.
		try{
			if (action.equals("initialize")) {
				initialize(args.getString(0), callbackContext);
				bRet = true;
			} else if (action.equals("getPrintMenuList")) {
				getPrintMenuList(callbackContext);
				bRet = true;
			} else if (action.equals("getScanMenuList")) {
				getScanMenuList(callbackContext);
				bRet = true;
			} else if (action.equals("getAuthSetting")) {
				getAuthSetting(callbackContext);
				bRet = true;
			} else if (action.equals("print")) {
				// Only indexes 0 and 2 are read and index 1 is skipped. For ["tag", x,
				// "settings"], "tag" and "settings" are sent. scan and login below read the same
				// two positions.
				print(args.getString(0), args.getString(2), callbackContext);
				bRet = true;
			} else if (action.equals("scan")) {
				scan(args.getString(0), args.getString(2), callbackContext);
				bRet = true;
			} else if (action.equals("cancel")) {
				cancel(args.getString(0), callbackContext);
				bRet = true;
			} else if (action.equals("saveDefaultSetting")) {
				saveDefaultSetting(args.getString(0), callbackContext);
				bRet = true;
			} else if (action.equals("getProhibitCombCheckResults")) {
				getProhibitCombCheckResults(args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
				bRet = true;
			} else if (action.equals("login")) {
				login(args.getString(0), args.getString(2), callbackContext);
				bRet = true;
			} else if (action.equals("controlFavoriteSettingDb")) {
				// Reads three ints, a string, a boolean and a string, by position 0 to 5.
				controlFavoriteSettingDb(args.getInt(0), args.getInt(1), args.getInt(2), args.getString(3), args.getBoolean(4), args.getString(5), callbackContext);
				bRet = true;
			} else if (action.equals("saveAuthSetting")) {
				saveAuthSetting(args.getInt(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
				bRet = true;
			} else if (action.equals("saveDisplayName")) {
				saveDisplayName(args.getInt(0), args.getString(1), callbackContext);
				bRet = true;
			}
		} catch(Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
			callbackContext.error(e.toString());
			// Set so Cordova does not also report an invalid action; the error already sent is the
			// reply.
			bRet = true;
		} finally {
			Log.d(TAG, "finally");
		}
		
		//結果の返却はネイティブ側からコールバックで行うためここでは返さない
		return  bRet;
	}
	
	/**
	 * ネイティブ側からの結果をJavaScriptへ返すリスナー
	 */
	private Mfp.MfpListener mMfpListener = new Mfp.MfpListener() {
		//override
		public void onResultInitialize(String result) {
			// Each handler logs the raw result and, if a context for its action is stored, sends
			// the result with status OK. Engine errors stay inside the result string, and no
			// handler sends an error status. Without keepCallback, Cordova treats this as the
			// context's final answer. A result that arrives before any context was stored is only
			// logged.
			Log.d(TAG, "Cordova MFP_PROXY onResultInitialize called "+result);
			if(cbInitialize != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbInitialize.sendPluginResult(pluginResult);
			}
		}
		public void onResultGetPrintMenuList(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetPrintMenuList called "+result);
			if(cbGetPrintMenuList != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				cbGetPrintMenuList.sendPluginResult(pluginResult);
			}
		}
		public void onResultGetScanMenuList(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetScanMenuList called "+result);
			if(cbGetScanMenuList != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbGetScanMenuList.sendPluginResult(pluginResult);
			}
		}
		public void onResultGetAuthSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetAuthSetting called "+result);
			if(cbGetAuthSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbGetAuthSetting.sendPluginResult(pluginResult);
			}
		}
		public void onResultPrint(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultPrint called "+result);
			if(cbPrint != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbPrint.sendPluginResult(pluginResult);
			}
		}
		public void onResultSaveDefaultSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveDefaultSetting called "+result);
			if(cbSaveDefaultSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbSaveDefaultSetting.sendPluginResult(pluginResult);
			}
		}
		public void onResultScan(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultScan called "+result);
			if(cbScan != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbScan.sendPluginResult(pluginResult);
			}
		}
		public void onResultGetProhibitCombCheckResults(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultGetProhibitCombCheckResults called "+result);
			if(cbGetProhibitCombCheckResults != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbGetProhibitCombCheckResults.sendPluginResult(pluginResult);
			}
		}
		public void onResultLogin(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultLogin called "+result);
			if(cbLogin != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbLogin.sendPluginResult(pluginResult);
			}
		}
		public void onResultControlFavoriteSettingDb(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultControlFavoriteSettingDb called "+result);
			if(cbControlFavoriteSettingDb != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbControlFavoriteSettingDb.sendPluginResult(pluginResult);
			}
		}
		public void onResultSaveAuthSetting(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveAuthSetting called "+result);
			if(cbSaveAuthSetting != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbSaveAuthSetting.sendPluginResult(pluginResult);
			}
		}
		public void onResultSaveDisplayName(String result) {
			Log.d(TAG, "Cordova MFP_PROXY onResultSaveDisplayName called "+result);
			if(cbSaveDisplayName != null) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);

				cbSaveDisplayName.sendPluginResult(pluginResult);
			}
		}
	};
	
	/**
	 * Reuses an existing Mfp, so calling initialize again registers the same callback id with the
	 * same listener. The Activity is passed, and Mfp hands its application context on.
	 */
	private void initialize(String options, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		m_mfp.initialize(this.cordova.getActivity(), options, mMfpListener);
		
		cbInitialize = callbackContext;
	}
	
	/**
	 * Like each action below, this creates the Mfp on first use without initializing it. Answers
	 * to such calls are only delivered once initialize has registered the listener.
	 */
	private void getPrintMenuList(CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.getPrintMenuList();
		
		cbGetPrintMenuList = callbackContext;
	}
	
	private void getScanMenuList(CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.getScanMenuList();
		
		cbGetScanMenuList = callbackContext;
	}
	
	private void getAuthSetting(CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.getAuthSetting();
		
		cbGetAuthSetting = callbackContext;
	}
	
	private void print(String options_jobTag, String options_xwelSBValue, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.print(options_jobTag, options_xwelSBValue);
		
		cbPrint = callbackContext;
	}

	private void saveDefaultSetting(String options, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.saveDefaultSetting(options);
		
		cbSaveDefaultSetting = callbackContext;
	}

	private void scan(String options_jobTag, String options_xwelSBValue, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		
		m_mfp.scan(options_jobTag, options_xwelSBValue);
		
		cbScan = callbackContext;
	}

	private void cancel(String options_jobTag, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}

		m_mfp.cancelByKey(options_jobTag);

		// The success reply is sent whether or not a job with this tag exists, since cancelByKey
		// returns nothing to check.
		cbCancel = callbackContext;
		// The engine does not answer a cancel; the job it ends answers on its own callback.
		cbCancel.success("{\"errorCode\":0}");
	}

	// メインスレッドで実行する
	private void getProhibitCombCheckResults(final String printSetting, final String prohibitFileName, final String scanSetting, final String kid, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}
		// Stored before the request is posted, so the context is in place before the posted call
		// can run.
		cbGetProhibitCombCheckResults = callbackContext;
		// execute returns before the posted check runs. An exception thrown inside run is
		// therefore not caught by execute's catch and reaches no callback.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reads the m_mfp field when the Runnable runs, not when it was posted.
				m_mfp.getProhibitCombCheckResults(printSetting, prohibitFileName, scanSetting, kid);
			}
		});
	}

	private void login(final String options_jobTag, final String options_xwaus, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}

		m_mfp.login(options_jobTag, options_xwaus);

		cbLogin = callbackContext;
	}

	private void controlFavoriteSettingDb(final int options_favoriteNum, final int options_operation, final int options_reserved1, final String options_jobTag, final boolean options_reset, final String options_targetAuthInfo, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}

		m_mfp.controlFavoriteSettingDb(options_favoriteNum, options_operation, options_reserved1, options_jobTag, options_reset, options_targetAuthInfo);

		cbControlFavoriteSettingDb = callbackContext;
	}

	/**
	 * The first int reaches Mfp as addressBookNum.
	 */
	private void saveAuthSetting(final int options_destinationNumber, final String options_user, final String options_kid, final String options_pass, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}

		m_mfp.saveAuthSetting(options_destinationNumber, options_user, options_kid, options_pass);

		cbSaveAuthSetting = callbackContext;
	}

	private void saveDisplayName(final int options_addrNum, final String options_name, CallbackContext callbackContext) {
		if(m_mfp == null) {
			m_mfp = new Mfp();
		}

		m_mfp.saveDisplayName(options_addrNum, options_name);

		cbSaveDisplayName = callbackContext;
	}
}
