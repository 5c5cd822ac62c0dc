/*
 * Holds the constants the plugin shares (action names, JSON reply keys, result codes and intent
 * extra keys) plus helpers for localized strings and hex output. getValueFromAssetString derives a
 * language folder name from the default locale and asks isSupportedLanguage whether that folder's
 * resources.resjson asset exists. If it does not, it falls back to "en" and then reads one key
 * from the JSON file. getHexString formats a byte array for display.
 */
package com.dalvolor.nfc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *{Overview}
 *This Class is a utility file.
 *
 *{Description}
 *Define sandard constance for nfc plugin.
 */
public class NfcUtil {
	
	static String FILE_SEPERATOR = "/";
	/**
	 * Resolves to "www/strings/", the asset folder that holds one subfolder per language.
	 */
	static String BASE_PATH_LANGUAGE_FILE = "www"+FILE_SEPERATOR+"strings"+FILE_SEPERATOR;
	static String LANGUAGE_FILE_RESOURCE_NAME = "resources.resjson";
	static String DEFAULT_LANGUAGE = "en";
	/**
	 * Intent extra names that NfcProxy.setExtraNfcData reads and then removes.
	 */
	public static String JSON_KEY_WEB_NFC_TAG = "ExternalNfcTag";
	public static String JSON_KEY_WEB_NFC_TAG_ID = "ExternalTagId";
	public static String JSON_KEY_WEB_NFC_TAG_DEC_DATA = "ExternalDecryptData";
	public static String JSON_KEY_WEB_NFC_ANALYZE_RESULT = "ExternalAnalyzeResult";
	
	/**
	 * Get value from language file corresponding to the specifice
	 * device language.
	 * @param context application context
	 * @param keyString key of required string
	 * @return value corresponding to key if key exists otherwise
	 * null will be returned.
	 */
    public static String getValueFromAssetString(Context context, String keyString) {
    	
    	Locale defaultLocale = Locale.getDefault();
    	String currentLanguage = defaultLocale.getLanguage();
    	String currentCountry = defaultLocale.getCountry();
		currentCountry = currentCountry.toLowerCase();
    	// Only Chinese gets a country suffix: zh_TW becomes "zh-tw", while fr_FR stays "fr".
    	if("zh".equals(currentLanguage)) {
    		currentLanguage += "-" + currentCountry;
    	} 
    	
    	// check whether the language is supported or not
    	String languageFilePath = null;
    	if(isSupportedLanguage(context, currentLanguage)) {
    		// load corresponding language file
    		languageFilePath = BASE_PATH_LANGUAGE_FILE+currentLanguage
    				+FILE_SEPERATOR+LANGUAGE_FILE_RESOURCE_NAME;
    	} else {
    		// load default language file
    		languageFilePath = BASE_PATH_LANGUAGE_FILE+DEFAULT_LANGUAGE
    				+FILE_SEPERATOR+LANGUAGE_FILE_RESOURCE_NAME;
    	}
    	
    	//Get Language text file
		try {
			InputStream is = context.getAssets().open(languageFilePath);
			// The whole asset is read with a single read into a buffer sized by available().
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			
			JSONObject jsonObj = new JSONObject(json);
			
			// getString throws JSONException for a missing key, so the method then returns null.
			return jsonObj.getString(keyString);
			
		}  catch (IOException e) {
			// Both failure paths print the trace and return null, so callers must handle a null
			// string.
			e.printStackTrace();
			return null;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
    }
    
    /**
     * Check if the current device language is supported
     * and there is corresponding language file associated
     * @param context
     * @param language
     * @return true if supported
     */
	public static boolean isSupportedLanguage(Context context, 
			String language) {
		String languageFilePath = BASE_PATH_LANGUAGE_FILE+language
			+FILE_SEPERATOR+LANGUAGE_FILE_RESOURCE_NAME;
		boolean result = false;
		try {
			// open throws IOException for a missing asset, so result stays false.
			InputStream is = context.getAssets().open(languageFilePath);
			// if exception has not been occurred exists file
			result = (is != null) ? true : false;
			is.close();
		} catch (IOException e) {
			// doesn't exist language file
		}
		return result;
	}
	
	public static final class RESULT_JTAG {
		public static final String ERROR_CODE = "errorCode";
		public static final String STATE = "state";
		public static final String TAG_TYPE = "action";
		public static final String TAG_ID =  "tagId";
		public static final String DATA =  "data";
	}

	public final class STOP_NFC_READ_RESULT {
		static final int SUCCESS = 0;
		static final int FAILED = -1;
	}

	public final class START_NFC_READ_RESULT {
		/**
		 * Positive codes report successful steps and negative codes report failures; ERROR_UNKNOWN
		 * (-1001) matches the other unknown-error constants.
		 */
		static final int SUCCESS_READ_START = 1;
		static final int SUCCESS_READ_FINISH = 2;
		static final int SUCCESS_ACTIVE_TAG_START = 3;
		static final int SUCCESS_ACTIVE_TAG_FINISH = 4;
		static final int SUCCESS_SEND_AUTH_START = 5;
		static final int SUCCESS_SEND_AUTH_FINISH = 6;
		static final int ERROR_UNKNOWN = -1001;
		static final int ERROR_READ_START = -1;
		static final int ERROR_ACTIVE_TAG_START = -3;
		static final int ERROR_SEND_AUTH_START = -5;
		static final int ERROR_READ = -2;
		static final int ERROR_ACTIVE_TAG = -4;
		static final int ERROR_SEND_AUTH = -6;
	}

	public final class GET_NFC_STATE_RESULT {
		/**
		 * NfcProxy.getNfcState always sends this code, whatever state the manager reports.
		 */
		static final int SUCCESS_GET_STATE = 1;
		static final int ERROR_UNKNOWN = -1001;
		static final int ERROR_GET_STATE = -1;
		static final int ERROR_TIMEOUT = -1002;
	}

	public static class DEVICE_STATE {
		public static final int ENABLE = 1;
		public static final int DISABLE = 0;
		public static final int NO_EQUIPMENT = -1;
		public static final int OTHER = -2;
	}

	public static final class NVDATA_KEY {
		public static final String CARDREADER_SETTING_KEY = "CardreaderAuthSetting";
		public static final String CARDREADER_ID_KEY = "CardreaderID";
		public static final String CARDREADER_AUTH_COUNT = "analyticsDataCardReaderAuthCount";
	}

	public static final class NFC_ACTION {
		/**
		 * execute compares incoming action strings against these exact values, so the JavaScript
		 * side must use the same spellings.
		 */
		public static final String INITIALIZE = "initialize";
		public static final String GET_NFC_STATE = "getNfcState";
		public static final String START_NFC_READ = "startNfcRead";
		public static final String GET_ADDITIONAL_INFO = "getAdditionalInfo";
		public static final String SEND_AUTHENTICATE_DATA = "sendAuthenticateData";
		public static final String STOP_NFC_READ = "stopNfcRead";
		public static final String CARDREADER_AUTHENTICATE = "cardreaderAuthenticate";
		public static final String CANCEL = "cancel";
		public static final String CHECK_NFC_READ = "checkNfcRead";
	}

	public static final String PREF_NAME = "cardReaderAuthPref";
	public static final String CARD_READER_LOG_SETTING = "cardReaderLogSetting";

	public final class READ_MODE {
		/**
		 * Values stored in NfcProxy.mIsReadMode.
		 */
		static final boolean STARTED = true;
		static final boolean STOPED = false;
	}

	public final class CARDREADER_AUTH_RESULT {
		/**
		 * Codes that NfcProxy.cardreaderAuthenticate replies with for on and off.
		 */
		static final int SUCCESS_SETTING_ON = 1;
		static final int SUCCESS_SETTING_OFF = 2;
	}

	public static final class READ_RESULT {
		/**
		 * Also the default NfcProxy uses when the analyze-result extra is missing.
		 */
		public final static int RESULT_NO_DATA = 1;
		public final static int RESULT_FIND_ADDITIONAL_INFO = 2;
		public final static int RESULT_FIND_PSM = 3;
		public final static int GET_ADDITIONAL_INFO = 4;
		public final static int READ_STARTED = -1;
		public final static int TECH_DISCOVERED = 101;
		public final static int TAG_DISCOVERED = 102;
		public final static int NFCTAG_READ_ERR_NOT_SUPPORT = 201;
		public final static int NFCTAG_READ_ERR_INVALID_DATA = 202;
		public final static int NFCTAG_READ_ERR_ERP = 203;
		public final static int GET_ADDITIONAL_INFO_MISSING = 204;
		public final static int ADDITIONAL_INFO_TAG_EMPTY = 205;
		public final static int GET_ADDITIONAL_INFO_CANCEL = 300;
		public final static int SEND_AUTH_INFO_CANCEL = 301;
		public final static int ERROR_UNKNOWN = -1001;
	}

	public class NDEF_TYPE {
		public final static String TAG_SEAL = "PSM00-001";
		public final static String ACTIVE_TAG = "PSM00-002";
		public final static String RA00_002 = "RA00-002";
		public final static String RA01_002 = "RA01-002";
		public final static String RA02_002 = "RA02-002";
	}
	
	/**
	 * Each byte becomes two upper-case hex digits followed by a space, trailing space included;
	 * e.g. {0x0A, (byte)0xFF} gives "0A FF ", and an empty array gives "".
	 */
	public static String getHexString(byte[] b) {
		String result = "";
		for (int i = 0, len = b.length; i < len; i++) {
			result += String.format("%02X", b[i]) +" ";
		}
		return result;
	}
}
