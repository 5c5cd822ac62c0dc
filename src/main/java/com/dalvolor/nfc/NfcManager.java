/*
 * Turns Android NFC events into listener callbacks for a Cordova plugin. startNfcRead sets up
 * foreground dispatch, and onNewIntent then stores the tag and parses its NDEF records into a tag
 * id plus natively decrypted text. getAdditionalInfo and sendAuthenticateData work on the stored
 * tag, or one given through setExtraData, on background threads. They pick the IsoDep or the other
 * sequence by the tag's tech list and report through the listener. A listener must be set before
 * any callback path runs, and cancel() sets a shared flag and forwards to every sequence created
 * so far.
 */
package com.dalvolor.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalrera.pagescopemobile.NativeLibrary;
import com.dalvolor.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CordovaPlugin;

public class NfcManager extends CordovaPlugin {
	
	private static final String TAG = NfcManager.class.getSimpleName();

	/**
	 * Separator between the tag id and the encrypted bytes inside a payload, as in "AB\n" followed
	 * by binary data.
	 */
	private static final String SPLIT_RETURN = "\n"; 
	
	// NFCデータ(payload)を改行で分割した配列のtagIDの位置
	private  static final int NFC_TAG_ID_POS = 0;
	
	public interface NfcManagerListener{
		public void callback(int callbackType, int resultCode, String tagID, String decryptData);
    }
	
	/**
	 * One record produced by parseNdefMessage; getNdefAnalyzeData only considers records whose tnf
	 * is TNF_MIME_MEDIA and whose type equals NDEF_TYPE.
	 */
	public static class NdefDataInfo {
		public static final String NDEF_TYPE = "application/octet-stream";
		public String type = "";
		public Short tnf = 0;
		public String tagId = "";
		public byte[] encryptData = null;
	}
	
	/**
	 * Reset to false when each background operation starts and read by its worker after the
	 * sequence returns, so a cancel during the tag exchange turns the outcome into a cancel
	 * callback.
	 */
	private boolean mIsCancelled = false;
	
	/**
	 * Each field keeps the most recently created sequence of its kind so cancel() can reach one
	 * still running on a worker thread.
	 */
	private GetAdditionalInfoSequence mGetAdditionalInfoSequence;
	private ActiveTagAuthSequence mActiveTagAuthSequence;
	private NtagAdditionalInfoSequence mNtagAdditionalInfoSequence;
	private NtagActiveAuthSequence mNtagActiveAuthSequence;
	
	/**
	 * Tag used by the background operations; set from a dispatched intent in onReadNfcTag or from
	 * setExtraData.
	 */
	private Tag mTag = null;
	private NfcManagerListener mListener = null;
	private PendingIntent mPendingIntent = null;
	
	/**
	 * 外部data
	 * 他処理でのNFC読み取りのtagIDの保持変数
	 * */	
	public String mExternalTagId = "";
	
	/**
	 * 外部data
	 * 他処理でのNFC読み取りの解析データ保持変数
	 * */
	public String mExternalDecryptData = "";
	
	/**
	 * 外部data
	 * 他処理でのNFC読み取りの解析のResult
	 * */
	public int mExternalAnalyzeResult = 0;
	
	// NFC読み取り発生したらこちらの関数がよばれる
	@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        String action = intent.getAction();
        
        // Stays ERROR_UNKNOWN, and no callback is made, for any action other than the three
        // discovery actions.
        int nfcResultCode = NfcUtil.READ_RESULT.ERROR_UNKNOWN;
        PayloadDataInfo info = new PayloadDataInfo();
		info.tagId = null;
		info.decryptData = null; 
        
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
        	// getNdefMessages returns an empty array rather than null, so a PayloadDataInfo always
        	// comes back here; when no record qualifies, its defaults (isAddInfo false, empty
        	// strings) are reported as RESULT_FIND_PSM.
        	info = onReadNfcTag(intent);
        	if (info != null) {
        		if(info.isAddInfo){
        			nfcResultCode = NfcUtil.READ_RESULT.RESULT_FIND_ADDITIONAL_INFO;
				}else{
					nfcResultCode = NfcUtil.READ_RESULT.RESULT_FIND_PSM;
				}
        	}      
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// For tech and tag discovery, info keeps its null tagId and decryptData, and mTag is
			// not updated.
			nfcResultCode = NfcUtil.READ_RESULT.TECH_DISCOVERED;
	    }else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
	    	nfcResultCode = NfcUtil.READ_RESULT.TAG_DISCOVERED;
	    }
        
        if(NfcUtil.READ_RESULT.ERROR_UNKNOWN != nfcResultCode) {
        	mListener.callback(NfcUtil.START_NFC_READ_RESULT.SUCCESS_READ_FINISH, nfcResultCode, info.tagId, info.decryptData);
        }	
    }
	
	public void setListener(NfcManagerListener listener) {
		mListener = listener;
	}
	
	/**
	 * No FEATURE_NFC gives NO_EQUIPMENT; otherwise ENABLE only reflects that a default adapter
	 * object was returned, since the adapter's on/off setting is not queried here.
	 */
	public int getNfcState(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean support = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
		NfcAdapter adapter = null;
		if(support) {
			adapter = NfcAdapter.getDefaultAdapter(context);
  	        return (null != adapter) ? NfcUtil.DEVICE_STATE.ENABLE : NfcUtil.DEVICE_STATE.DISABLE;
  	    }
  	    return NfcUtil.DEVICE_STATE.NO_EQUIPMENT;
	}
	
	public int startNfcRead(Activity activity) {
		// Built once, aimed at the class of the first activity passed in, and reused on later
		// calls.
		if(null == mPendingIntent) {
			Intent intent = new Intent(activity, activity.getClass());
	        // SINGLE_TOP with CLEAR_TOP lets the existing activity instance receive the dispatched
	        // tag through onNewIntent instead of a new instance being started.
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // From API 31 the mutability flag must be explicit. MUTABLE lets the system add tag
	        // extras to the intent; before 31 a PendingIntent without flags is mutable.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
	            mPendingIntent = PendingIntent.getActivity(activity, 0, intent,
	                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	        }else {
	            mPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
	        }
		}
		
		
		int state = getNfcState(activity.getApplicationContext());
		if(NfcUtil.DEVICE_STATE.ENABLE == state) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		     if (null != adapter) {
	  	          // Null filters and tech lists route every discovered tag to this activity while
	  	          // it is in the foreground; any state other than ENABLE falls through to
	  	          // ERROR_READ_START.
	  	          adapter.enableForegroundDispatch(activity, mPendingIntent, null, null);
	  	          return NfcUtil.START_NFC_READ_RESULT.SUCCESS_READ_START;
		     }
		}
		return NfcUtil.START_NFC_READ_RESULT.ERROR_READ_START;
	}
	
	/**
	 * Returns SUCCESS_ACTIVE_TAG_START at once; the outcome arrives later through the listener on
	 * the worker thread, as ERROR_ACTIVE_TAG when no tag is stored, on cancel, on a null read or
	 * on an unusable tag id.
	 */
	public int getAdditionalInfo() {
		mIsCancelled = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				if(null == mTag) {
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_ACTIVE_TAG, NfcUtil.READ_RESULT.ERROR_UNKNOWN, null, null);
					return;
				}
				
				byte[] buff = null;
				// Tags exposing IsoDep use GetAdditionalInfoSequence; every other tag goes to the
				// Ntag sequence.
				if(Arrays.asList(mTag.getTechList()).contains("android.nfc.tech.IsoDep")) {
					mGetAdditionalInfoSequence = new GetAdditionalInfoSequence();
					buff = mGetAdditionalInfoSequence.execute(mTag);
				} else {
					mNtagAdditionalInfoSequence = new NtagAdditionalInfoSequence();
					buff = mNtagAdditionalInfoSequence.execute(mTag);
				}
				
				// Checked after the sequence returns, so a cancel overrides whatever the sequence
				// produced.
				if(mIsCancelled) {
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_ACTIVE_TAG, NfcUtil.READ_RESULT.GET_ADDITIONAL_INFO_CANCEL, null, null);
					return;
				}
				
				if(null == buff) {
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_ACTIVE_TAG, NfcUtil.READ_RESULT.GET_ADDITIONAL_INFO_MISSING, null, null);
					return;
				}
				
	    		String tagId = getNfcTagId(buff);
	    		if(false == isSupportTag(tagId)) {	    			
	    			// サポートTagIDでないのあるTagはError();
	    			mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_ACTIVE_TAG, NfcUtil.READ_RESULT.ADDITIONAL_INFO_TAG_EMPTY, null, null);
		        }else if(TextUtils.isEmpty(tagId)) {
		        	// TagId存在ないのあるTagはError();
	    			mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_ACTIVE_TAG, NfcUtil.READ_RESULT.ADDITIONAL_INFO_TAG_EMPTY, null, null);
		        }else {
		        	// 復号化(ネイティブの処理)
			        String decryptData =getDecryptDataToString(getEncryptData(buff, (tagId + SPLIT_RETURN).getBytes().length));
			        // The read buffer has the payload layout: for tag id "AB" the prefix "AB\n" is
			        // 3 bytes, so decryption gets the bytes from index 3 onward.
			        mListener.callback(NfcUtil.START_NFC_READ_RESULT.SUCCESS_ACTIVE_TAG_FINISH, NfcUtil.READ_RESULT.GET_ADDITIONAL_INFO, tagId, decryptData);
		        }
				
			}
		}).start();
		
		return NfcUtil.START_NFC_READ_RESULT.SUCCESS_ACTIVE_TAG_START;
	}
	
	public int sendAuthenticateData(String pjlCommand) {
		mIsCancelled = false;
		new Thread(new Runnable() {
			// setParam stores the command in the anonymous Runnable and returns it, so the value
			// is passed while the Thread is being constructed.
			String mPjlCommand = null;
			public Runnable setParam(String pjlCommand) {
				mPjlCommand = pjlCommand;
				return this;
			}
			@Override
			public void run() {
				
				boolean result = false;
				if(null == mPjlCommand) {
					// Early failures report result 1, which booleanToInt gives for false.
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_SEND_AUTH, booleanToInt(result), null, null);
					return;
				}
				
				if(null == mTag) {
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_SEND_AUTH, booleanToInt(result), null, null);
					return;
				}
				
				if(Arrays.asList(mTag.getTechList()).contains("android.nfc.tech.IsoDep")) {
					mActiveTagAuthSequence = new ActiveTagAuthSequence();
					result = mActiveTagAuthSequence.execute(mTag, mPjlCommand);
				} else {
					mNtagActiveAuthSequence = new NtagActiveAuthSequence();
					result = mNtagActiveAuthSequence.execute(mTag, mPjlCommand);
				}
				
				if(mIsCancelled) {
					mListener.callback(NfcUtil.START_NFC_READ_RESULT.ERROR_SEND_AUTH, NfcUtil.READ_RESULT.SEND_AUTH_INFO_CANCEL, null, null);
					return;
				}
				
				// Finish is reported even when the sequence returned false; the second argument
				// carries 0 for success and 1 for failure.
				mListener.callback(NfcUtil.START_NFC_READ_RESULT.SUCCESS_SEND_AUTH_FINISH, booleanToInt(result), null, null);
			}
		}.setParam(pjlCommand)).start();
		return NfcUtil.START_NFC_READ_RESULT.SUCCESS_SEND_AUTH_START;
	}
	
	/**
	 * Maps true to 0 and false to 1.
	 */
	private int booleanToInt(boolean value) {
		return (value) ? 0 : 1;
	}
	
	public int stopNfcRead(Activity activity) {
		int state = NfcUtil.STOP_NFC_READ_RESULT.FAILED;
		// FAILED only when no default adapter exists; otherwise foreground dispatch for this
		// activity is turned off.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
	    if (null != adapter) {
	         adapter.disableForegroundDispatch(activity);
	         state = NfcUtil.STOP_NFC_READ_RESULT.SUCCESS;
	    }
	    return state;
	}
	
	/**
	 * Sets the flag the worker threads check and forwards to every sequence created so far,
	 * including ones that already finished.
	 */
	public void cancel() {
		mIsCancelled = true;
		if(null != mGetAdditionalInfoSequence) {
			mGetAdditionalInfoSequence.cancel();
		}
		if(null != mActiveTagAuthSequence) {
			mActiveTagAuthSequence.cancel();
		}
		if(null != mNtagAdditionalInfoSequence) {
			mNtagAdditionalInfoSequence.cancel();
		}
		if(null != mNtagActiveAuthSequence) {
			mNtagActiveAuthSequence.cancel();
		}
	}
	
	/**
	 * Stores the tag for later background operations before parsing; a null intent leaves mTag
	 * unchanged and parses to the defaults.
	 */
	private PayloadDataInfo onReadNfcTag(Intent intent) {
        if (intent != null) { // NFCタグがあるかどうかチェック
            mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
        return analyzeNdefMessage(intent);
    }


	public static class PayloadDataInfo {
		public String tagId = "";
		public String decryptData = "";
		public boolean isAddInfo = false;
	}

	/**
	 * NDEFの解析
	 * 
	 * @param intent
	 */
	public static PayloadDataInfo analyzeNdefMessage(Intent intent) {
		// msgs is never null because getNdefMessages returns an empty array instead, so this
		// always returns a PayloadDataInfo.
		PayloadDataInfo analyzedData = null; 
		NdefMessage[] msgs = getNdefMessages(intent);
		if (msgs != null) {
			ArrayList<NdefDataInfo> ndefInfoList = parseNdefMessage(msgs);
			analyzedData = getNdefAnalyzeData(ndefInfoList); 
		}
		
		return analyzedData;
	}

	/**
	 * 暗号データとtagID取る
	 * @param ndefInfoList NdefDataInfoの配列	 
	 * @return 暗号データとtagID
	 */
	private static PayloadDataInfo getNdefAnalyzeData(ArrayList<NdefDataInfo> ndefInfoList) {
		// Only the first record passing all three checks is used. With non-empty encrypted bytes
		// it yields decrypted text and the tag id; otherwise it is marked as additional info and
		// tagId stays empty. With no qualifying record the defaults come back.
		PayloadDataInfo payloadOfNdef = new PayloadDataInfo(); 
		NdefDataInfo ndefDataInfo = null;
		for( int i = 0; i < ndefInfoList.size(); i++) {
			ndefDataInfo = ndefInfoList.get(i);
			if(ndefDataInfo.tnf.shortValue() == NdefRecord.TNF_MIME_MEDIA
					&& ndefDataInfo.type.equals(NdefDataInfo.NDEF_TYPE)
					&& isSupportTag(ndefDataInfo.tagId)) {
				
				// 暗号データ在る
				if (ndefDataInfo.encryptData != null 
						&& ndefDataInfo.encryptData.length >= 1) {
					payloadOfNdef.decryptData = getDecryptDataToString(ndefDataInfo.encryptData);
					payloadOfNdef.tagId = ndefDataInfo.tagId;
					
				} else {
					// 加算情報 : 暗号データ無
					payloadOfNdef.isAddInfo = true;
				}
				break;
			}
		}
		return payloadOfNdef;
	}

	private static String getDecryptDataToString(byte[] encryptData) {
		// Null or empty input returns null without calling the native method; otherwise the fixed
		// string and the bytes go to DecryptPassWordBinary.
		String decryptData = null; 
		if (encryptData != null 
				&& encryptData.length >= 1) {
			decryptData = new NativeLibrary().DecryptPassWordBinary(
				"E266BBD3EBA56246FD35D813AF9700935A6EC70EBEC805C1A8212225B8C973CD330B47ACC34D0FCB34AAF8F688544934",
				encryptData);	
		} 
		return decryptData; 	
	}

	/**
	 * Exact, case-sensitive equals against five NfcUtil constants.
	 */
	private static boolean isSupportTag(String tagId) {
		return NfcUtil.NDEF_TYPE.TAG_SEAL.equals(tagId)
				|| NfcUtil.NDEF_TYPE.ACTIVE_TAG.equals(tagId)
				|| NfcUtil.NDEF_TYPE.RA00_002.equals(tagId)
				|| NfcUtil.NDEF_TYPE.RA01_002.equals(tagId)
				|| NfcUtil.NDEF_TYPE.RA02_002.equals(tagId);
	}

	public static NdefMessage[] getNdefMessages(Intent intent) {
		// NDEFメッセージを取得
		Parcelable[] rawMessages
				= intent != null
				? intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
				: null;

		// An empty array instead of null lets callers loop without a null check.
		if (rawMessages == null) {
			return new NdefMessage[0];
		}

		// NdefMessageの配列に変換する
		NdefMessage[] messages = new NdefMessage[rawMessages.length];
		for (int i = 0; i < rawMessages.length; i++) {
			messages[i] = (NdefMessage) rawMessages[i];
		}
		return messages;
	}

	/**
	 *
	 * @param ndefMsgs NdefMessageの配列
	 * @return NdefDataInfoの配列
	 */
	private static ArrayList<NdefDataInfo> parseNdefMessage(NdefMessage[] ndefMsgs) {
		ArrayList<NdefDataInfo> ndefInfoList = new ArrayList<NdefDataInfo>();
		NdefDataInfo ndefInfo = null;

		if (ndefMsgs != null) {
			for (int j = 0; j < ndefMsgs.length; j++) {
                // Record取得
                for(NdefRecord record : ndefMsgs[j].getRecords()) {
                    // レコード単位の情報作成
                	ndefInfo = new NdefDataInfo();
                	// Type bytes are decoded with the platform default charset before being
                	// compared to NDEF_TYPE; the tnf is boxed into a Short.
                	ndefInfo.type = new String(record.getType());
        			ndefInfo.tnf = record.getTnf();        			
        			
        			byte[] binPayload = record.getPayload();
        			// break leaves the record loop for the current message, so this record and any
        			// later ones in it are not added; the next message is still processed.
        			if (binPayload == null) {
        				// 　payloadがnullの場合　
        				break;
        			}
        			// 「payload(tagid + "\n" + ecrypt data)」のtagidを取り出す
        			ndefInfo.tagId = getNfcTagId(binPayload);
        			// An empty tag id leaves encryptData null.
        			if (!TextUtils.isEmpty(ndefInfo.tagId)) {
        				// 「payload(tagid + "\n" + ecrypt data)」のecrypt  Binaryを取り出す
        				ndefInfo.encryptData = getEncryptData(binPayload, 
        						( ndefInfo.tagId + SPLIT_RETURN).getBytes().length);	
        			}
        			ndefInfoList.add(ndefInfo);
    			}
			}
		}
		return ndefInfoList;
	}
	
	/**
	 * Decodes with the default charset and returns the text before the first "\n", or the whole
	 * text when there is no separator; a payload starting with "\n", or null or empty input, gives
	 * "".
	 */
	private static String getNfcTagId(byte[] payloadBinary) {
		String tagId = ""; 
		if (payloadBinary != null
				&& payloadBinary.length > 0) {
			String payload = new String(payloadBinary);
			String[] split = payload.split(SPLIT_RETURN);
			if (!TextUtils.isEmpty(split[NFC_TAG_ID_POS]) ) {
				tagId = split[ NFC_TAG_ID_POS];	
			} 
		}
		 
		return tagId;	
	}
	
	/**
	 * startPos is the byte length of the tag id plus separator; when it equals the payload length
	 * the result is an empty array, and beyond it copyOfRange throws, which is logged and leaves
	 * null.
	 */
	private static byte[] getEncryptData(byte[] payloadBinary, int startPos) {
		byte[] encryptBinary = null; 
		if (payloadBinary != null
				&& payloadBinary.length > 0) {
			try {
				encryptBinary = Arrays.copyOfRange(payloadBinary, startPos, payloadBinary.length);
			} catch (Exception e) {
				Logger.logErrorMessage("palyloadBinary get error at getEncryptData()");
			}	
		}
		return encryptBinary;
	}

    // 外部NFC読み取りの値を取得
	public boolean checkOtherNfcRead() {
		// Returns false without a callback when no external result is stored; otherwise replays
		// the stored result through the listener and returns true.
		boolean result = true;
		if (mExternalAnalyzeResult == NfcUtil.READ_RESULT.RESULT_NO_DATA) {
			result = false;
		} else {
			mListener.callback(NfcUtil.START_NFC_READ_RESULT.SUCCESS_READ_FINISH, mExternalAnalyzeResult, mExternalTagId, mExternalDecryptData);
		}
		return result;
	}

	public void setExtraData(Tag tag, String tagId, String decryptData, int analyzeResult) {
		// Clearing first means a call with RESULT_NO_DATA erases any earlier external result; mTag
		// is replaced only when a result is stored.
		mExternalTagId = "";
		mExternalDecryptData = "";
		mExternalAnalyzeResult = NfcUtil.READ_RESULT.RESULT_NO_DATA;
		
		if (analyzeResult != NfcUtil.READ_RESULT.RESULT_NO_DATA) {
			mTag = tag;
			mExternalTagId = tagId;
			mExternalDecryptData = decryptData;
			mExternalAnalyzeResult = analyzeResult;
		}
	}
}
