/*
 * Cordova plugin bridge that routes JavaScript actions to an OSNativeFuncs helper and answers each
 * one with a JSON string through the action's callback. The helper exists only after the
 * "initialize" action, and the actions that check for it answer errorCode -2 until then. Actions
 * that start another activity park their callback in mCallback and are answered later from
 * onActivityResult. The select actions also park their destination folder in mSavePath, and their
 * picked files are saved on a background thread. A separate group of file helpers copies a fixed
 * shared folder into a given directory, sanitizing names and choosing unused "(n)" names when a
 * name is taken.
 */
package com.dalvolor.osnativefuncs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the helper's listener, so activities the helper needs are started through this
 * plugin.
 */
public class OSNativeFuncsProxy extends CordovaPlugin implements OSNativeFuncs.OSNativeFuncsListener {
	/**
	 * Created by the initialize action with the Cordova activity and this plugin as listener; null
	 * until then.
	 */
	private OSNativeFuncs mOSNativeFuncs = null;
	/**
	 * Callback of the latest request whose answer comes later; a new pending request replaces it,
	 * and answering does not clear it.
	 */
	private CallbackContext mCallback = null;
	/**
	 * Destination folder from the latest accepted select request, read by doInBackground when
	 * saving the picked URIs.
	 */
	private String mSavePath;

	/**
	 * Compound extension that checkFileNameDuplicated keeps together with the extension before it,
	 * e.g. ".pdf.psmaenc".
	 */
	public static final String EXTENSION = ".psmaenc";
	/**
	 * Upper bound of the "(n)" suffix search in checkFileNameDuplicated.
	 */
	static final int MAX_FILE_INDEX = Integer.MAX_VALUE;
	/**
	 * Fixed shared folder checked by isExistSharedFolder and copied by importDataTo; entry names
	 * are appended to it directly, hence the trailing slash.
	 */
	private static final String PATH = "/storage/emulated/0/PageScopeMobile/";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Locks the host activity to portrait as soon as the plugin loads.
		Activity activity = cordova.getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * True when the smallest screen width is at least 600 dp, e.g. 600 gives true and 411 gives
	 * false.
	 */
	private static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}	

	/**
	 * Dispatches on the action name, and each branch answers through the callback itself;
	 * returning false for an unknown name lets Cordova report it as invalid. Object parameters
	 * arrive as a JSON string in args[0], and a missing key inside that object throws
	 * JSONException back to Cordova.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean handled = true;
		if (action.equals("initialize")) {
			initialize(callbackContext);
		} else if (action.equals("getAppStartMode")) {
			getAppStartMode(callbackContext);
		} else if (action.equals("getSharedContents")) {
			JSONObject obj = getJsonObjParam(args, 0);
			getSharedContents((obj != null ? obj.getString("dest") : null), callbackContext);
		} else if (action.equals("saveContents")) {
			JSONObject obj = getJsonObjParam(args, 0);
			saveContents((obj != null ? obj.getJSONObject("Contents") : null), callbackContext);
		} else if (action.equals("setRequestResult")) {
			JSONObject obj = getJsonObjParam(args, 0);
			setRequestResult((obj != null ? obj.getJSONObject("Result") : null), callbackContext);
		} else if (action.equals("previewContent")) {
			JSONObject obj = getJsonObjParam(args, 0);
			previewContent((obj != null ? obj.getJSONObject("Contents") : null), callbackContext);
		} else if (action.equals("selectPrintContents")) {
			JSONObject obj = getJsonObjParam(args, 0);
			selectPrintContents((obj != null ? obj.getString("dest") : null), callbackContext);
		} else if (action.equals("selectPhotoContents")) {
			JSONObject obj = getJsonObjParam(args, 0);
			selectPhotoContents((obj != null ? obj.getString("dest") : null), callbackContext);
		} else if (action.equals("previewWebPage")) {
			JSONObject obj = getJsonObjParam(args, 0);
			String dest = null;
			String url = null;
			JSONObject caption = null;
			if (obj != null) {
				dest = obj.getString("dest");
				url = obj.getString("url");
				caption = obj.getJSONObject("caption");
			}
			previewWebPage(dest, url, caption, callbackContext);
		} else if (action.equals("getWebCaptureImage")) {
			getWebCaptureImage(callbackContext);
		} else if (action.equals("finishApplication")) {
			finishApplication(callbackContext);
		} else if (action.equals("isExistSharedFolder")) {
			isExistSharedFolder(callbackContext);
		} else if (action.equals("importDataTo")) {
			// strip the leading "file://" scheme
			importDataTo(args.getString(0).substring(7), callbackContext);
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Parses element idx as a JSON object string. Null args or an empty string give null, which
	 * the handlers mostly answer with errorCode -1.
	 */
	private JSONObject getJsonObjParam(JSONArray args, int idx) throws JSONException {
		JSONObject obj = null;
		if (args != null) {
			String json = args.getString(idx);
			if (!TextUtils.isEmpty(json)) {
				obj = new JSONObject(json);
			}
		}

		return obj;
	}

	/**
	 * Must run before the other helper-based actions; calling it again replaces the previous
	 * helper. The helper's own initialize result is passed to JavaScript unchanged.
	 */
	private void initialize(CallbackContext callbackContext) {
		mOSNativeFuncs = new OSNativeFuncs(cordova.getActivity(), this);
		callbackContext.success(mOSNativeFuncs.initialize());
	}

	/**
	 * A null or empty answer from the helper becomes errorCode -2.
	 */
	private void getAppStartMode(CallbackContext callbackContext) {
		String result = null;
		if (mOSNativeFuncs != null) {
			result = mOSNativeFuncs.getAppStartMode();
			if (TextUtils.isEmpty(result)) {
				result = getSimpleResultJsonByBool(false);
			}
		} else {
			result = getSimpleResultJsonByBool(false);
		}
		callbackContext.success(result);
	}

	/**
	 * A missing dest is rejected with -1 before the helper is asked; an empty helper answer
	 * becomes -2.
	 */
	private void getSharedContents(String dest, CallbackContext callbackContext) {
		String result = null;
		if (mOSNativeFuncs != null) {
			if (TextUtils.isEmpty(dest)) {
				result = getSimpleResultJson(-1);
			} else {
				result = mOSNativeFuncs.getSharedContents(dest);
				if (TextUtils.isEmpty(result)) {
					result = getSimpleResultJsonByBool(false);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
		}
		callbackContext.success(result);
	}	

	/**
	 * A helper return of 0 means the answer comes later, so the callback is parked in mCallback;
	 * any other code is sent to JavaScript at once as the errorCode.
	 */
	private void saveContents(JSONObject obj, CallbackContext callbackContext) {
		String result = null;
		int retval = -1;
		if (mOSNativeFuncs != null) {
			if (obj == null || obj.length() <= 0) {
				result = getSimpleResultJson(retval);
				callbackContext.success(result);
			} else {
				retval = mOSNativeFuncs.saveContents(obj);
				if (retval == 0) {
					mCallback = callbackContext;
				} else {
					result = getSimpleResultJson(retval);
					callbackContext.success(result);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
			callbackContext.success(result);
		}
	}	

	/**
	 * Hands a file back to the app that started this activity and then closes it. Even with a null
	 * Result, the activity finishes with RESULT_OK and an intent that carries only the action.
	 */
	private void setRequestResult(JSONObject obj, CallbackContext callbackContext) {
		Intent intent = new Intent();
		intent.setAction(mOSNativeFuncs.mAction);
		if (obj == null) {
			String result = getSimpleResultJson(-1);
			callbackContext.success(result);
		} else {
			String data = null;
			try {			
				// Only the first entry of the path array is used; a missing or non-array key is
				// logged and leaves data null.
				JSONArray arr = obj.getJSONArray("path");
				if (arr != null) {
					if (arr.length() > 0) {					
						data = arr.getString(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Uri finalUri = null;
			// An empty or missing path leaves the intent without data.
			if (data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				finalUri = FileProvider.getUriForFile(cordova.getActivity().getApplication(),
						"com.dalvolor.mobileprint.fileprovider", new File(data));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				if (data != null) {
					finalUri = Uri.fromFile(new File(data));
				}
			}
			intent.setData(finalUri);
			String result = getSimpleResultJsonByBool(true);
			callbackContext.success(result);
		}

		// Runs in both branches, so the calling app always gets a result, and this activity closes
		// right after the JavaScript answer is queued.
		cordova.getActivity().setResult(Activity.RESULT_OK, intent);
		cordova.getActivity().finish();
	}

	/**
	 * Same parked-callback pattern as saveContents.
	 */
	private void previewContent(JSONObject obj, CallbackContext callbackContext) {
		String result = null;
		int retval = -1;
		if (mOSNativeFuncs != null) {
			if (obj == null || obj.length() <= 0) {
				result = getSimpleResultJson(retval);
				callbackContext.success(result);
			} else {
				retval = mOSNativeFuncs.previewContent(obj);
				if (retval == 0) {
					mCallback = callbackContext;
				} else {
					result = getSimpleResultJson(retval);
					callbackContext.success(result);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
			callbackContext.success(result);
		}
	}

	/**
	 * Besides parking the callback on acceptance, records dest so that doInBackground knows where
	 * to store the picked files.
	 */
	private void selectPrintContents(String dest, CallbackContext callbackContext) {
		String result = null;
		int retval = -1;
		if (mOSNativeFuncs != null) {
			if (TextUtils.isEmpty(dest)) {
				result = getSimpleResultJson(retval);
				callbackContext.success(result);
			} else {
				retval = mOSNativeFuncs.selectPrintContents();
				if (retval == 0) {
					mCallback = callbackContext;
					mSavePath = dest;
				} else {
					result = getSimpleResultJson(retval);
					callbackContext.success(result);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
			callbackContext.success(result);
		}
	}

	/**
	 * Same as selectPrintContents, differing only in the helper method it calls.
	 */
	private void selectPhotoContents(String dest, CallbackContext callbackContext) {
		String result = null;
		int retval = -1;
		if (mOSNativeFuncs != null) {
			if (TextUtils.isEmpty(dest)) {
				result = getSimpleResultJson(retval);
				callbackContext.success(result);
			} else {
				retval = mOSNativeFuncs.selectPhotoContents();
				if (retval == 0) {
					mCallback = callbackContext;
					mSavePath = dest;
				} else {
					result = getSimpleResultJson(retval);
					callbackContext.success(result);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
			callbackContext.success(result);
		}
	}

	/**
	 * Both dest and url are required, while caption may be null and is passed through as is.
	 */
	private void previewWebPage(String dest, String url, JSONObject caption, CallbackContext callbackContext) {
		String result = null;
		int retval = -1;
		if (mOSNativeFuncs != null) {
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dest)) {
				result = getSimpleResultJson(retval);
				callbackContext.success(result);
			} else {
				retval = mOSNativeFuncs.previewWebPage(dest, url, caption);
				if (retval == 0) {
					mCallback = callbackContext;
				} else {
					result = getSimpleResultJson(retval);
					callbackContext.success(result);
				}
			}
		} else {
			result = getSimpleResultJsonByBool(false);
			callbackContext.success(result);
		}
	}

	/**
	 * Signals the capture receiver through a broadcast and reports success at once, without
	 * waiting for the capture.
	 */
	private void getWebCaptureImage(CallbackContext callbackContext) {
		PrintRangeSettingReceiver.sendBroadcast(cordova.getActivity().getApplicationContext());
		String result = getSimpleResultJsonByBool(true);
		callbackContext.success(result);
	}

	/**
	 * Starting the activity through Cordova ties the request to this plugin, so its result is
	 * delivered to onActivityResult here.
	 */
	@Override
	public void callStartActivityForResult(Intent intent, int requestCode) {
		cordova.startActivityForResult(this, intent, requestCode);
	}

	/**
	 * Saves the picked content off the main thread, then posts the JSON back to the main looper. A
	 * one-task executor is created per call and shut down at once, which lets its thread end after
	 * the task. mCallback is read when the post runs, so the answer goes to whichever request is
	 * pending at that moment.
	 */
	private void resultContentsJsonCreate(final Intent intent, final String action) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final String result = doInBackground(intent, action);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.success(result);
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	/**
	 * Saves the URI in getData and the URI of each ClipData item into mSavePath through the
	 * helper, passing along the list built so far. It returns the result code plus, under the
	 * action name, one path/name map per saved file. A missing save path or intent, an exception
	 * from any clip item, or zero saved files each give errorCode -2. After an exception, files
	 * saved earlier in the call are left out of the answer.
	 */
	protected String doInBackground(Object... params) {
		String result = null;
		int errorCode = 0;
		// Expects exactly an Intent followed by an action string.
		Intent intent = (Intent) params[0];
		String action = (String) params[1];
		Map<String, Object> res = new HashMap<String, Object>();
		List<OSNativeFuncs.ContentHolder> contentholders = new ArrayList<>();
		if (!TextUtils.isEmpty(mSavePath) && intent != null) {
			if (intent.getData() != null) {
				Uri uri = intent.getData();
				OSNativeFuncs.ContentHolder contentholder = mOSNativeFuncs.uriToFileSave(mSavePath, uri, contentholders);
				if (contentholder != null) {
					contentholders.add(contentholder);
				}
			}

			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				for (int i=0; i<clipData.getItemCount(); i++) {
					try {
						ClipData.Item item = clipData.getItemAt(i);
						if (item != null) {
							Uri uri = item.getUri();
							OSNativeFuncs.ContentHolder contentholder = mOSNativeFuncs.uriToFileSave(mSavePath, uri, contentholders);
							if (contentholder != null) {
								contentholders.add(contentholder);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorCode = -2;
						result = getSimpleResultJson(errorCode);
						return result;
					}
				}
			}
				
			if (contentholders.size() == 0)	{
				errorCode = -2;
				result = getSimpleResultJson(errorCode);
				return result;
			}

			res.put(OSNativeFuncs.JSON_KEY_RESULT, 0);
			List<Map<String, String>> contents = new ArrayList<>();
			
			for (OSNativeFuncs.ContentHolder contentholder : contentholders) {
				Map<String, String> content = new HashMap<>();
				content.put(OSNativeFuncs.JSON_KEY_SHAREDCONTENT_PATH, contentholder.file.getAbsolutePath());
				content.put(OSNativeFuncs.JSON_KEY_SHAREDCONTENT_NAME, contentholder.name);
				contents.add(content);
			}			

			// The action string, e.g. "PrintContents", becomes the key of the file list.
			res.put(action, contents);
			result = new JSONObject(res).toString();
		} else {
			errorCode = -2;
			result = getSimpleResultJson(errorCode);
		}

		return result;
	}

	/**
	 * Runs doInBackground with an Intent and an action string on a one-off thread and sends the
	 * result to mCallback on the main thread, just as resultContentsJsonCreate does.
	 */
	public void execute(final Object... params) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final String result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.success(result);
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	/**
	 * Answers the parked callback, and results that arrive with no pending callback are dropped.
	 * Picker results other than RESULT_OK answer -2, while accepted ones are saved in the
	 * background. Any unrecognised request code answers errorCode 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Map<String, Object> res = new HashMap<String, Object>();
		if (mCallback == null) {
			return;
		}

		if (requestCode == OSNativeFuncs.SELECT_PRINT_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				mCallback.success(getSimpleResultJson(-2));
				return;
			}

			resultContentsJsonCreate(intent, "PrintContents");
		} else if (requestCode == OSNativeFuncs.SELECT_PHOTO_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				mCallback.success(getSimpleResultJson(-2));
				return;
			}

			resultContentsJsonCreate(intent, "PhotoContents");
		} else if (requestCode == OSNativeFuncs.CAPTURE_WEBPAGE_CODE) {
			String retval = null;
			// Any result code except RESULT_CANCELED counts as a finished capture, whose own
			// status is the string extra under the result key; only "0" counts as success.
			if (resultCode != Activity.RESULT_CANCELED) {
				retval = intent.getStringExtra(OSNativeFuncs.JSON_KEY_RESULT);
			} else {
				res.put(OSNativeFuncs.JSON_KEY_RESULT, OSNativeFuncs.RESULT_CODE_CANCELED);
				retval = new JSONObject(res).toString();
				mCallback.success(retval);
				return;
			}

			if ("0".equals(retval)) {
				Map<String, Object> webCapture = new HashMap<String, Object>();
				Map<String, Object> webImage = new HashMap<String, Object>();
				List<Map<String, String>> webContent = new ArrayList<>();

				res.put(OSNativeFuncs.JSON_KEY_RESULT, 0);
				webCapture.put(OSNativeFuncs.JSON_KEY_WEB_TITLE, intent.getStringExtra(OSNativeFuncs.JSON_KEY_WEB_TITLE));
				// Each Bundle describes one image, and a missing path or name becomes an empty
				// string. Without this extra, the image object stays empty and has no content
				// list.
				ArrayList<Bundle> images = (ArrayList<Bundle>)intent.getSerializableExtra(OSNativeFuncs.JSON_KEY_WEB_IMAGE);
				if (images != null) {
					for (Bundle image : images) {
						Map<String, String> data = new HashMap<String, String>();
						data.put(OSNativeFuncs.JSON_KEY_WEB_PATH, image.getString(OSNativeFuncs.JSON_KEY_WEB_PATH, ""));
						data.put(OSNativeFuncs.JSON_KEY_WEB_NAME, image.getString(OSNativeFuncs.JSON_KEY_WEB_NAME, ""));
						webContent.add(data);
					}
					webImage.put(OSNativeFuncs.JSON_KEY_WEB_CONTENT, webContent);
				}

				webCapture.put(OSNativeFuncs.JSON_KEY_WEB_IMAGE, webImage);
				res.put(OSNativeFuncs.JSON_KEY_WEB_CAPTURE, webCapture);

				// An absent extra defaults to 1, which skips the copy. Any other value copies the
				// NFC extras onto the activity's own intent, so later reads of getIntent see them.
				int analyzeResult = intent.getIntExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_ANALYZE_RESULT, 1);
				if (analyzeResult != 1) {
					Intent intentActivity = cordova.getActivity().getIntent();
					if(intentActivity!= null) {
						intentActivity.putExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG, intent.getStringExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG));						
						intentActivity.putExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_ANALYZE_RESULT, analyzeResult);		
						intentActivity.putExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG_ID, intent.getStringExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG_ID));		
						intentActivity.putExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG_DEC_DATA, intent.getStringExtra(OSNativeFuncs.JSON_KEY_WEB_NFC_TAG_DEC_DATA));
						cordova.getActivity().setIntent(intentActivity);
					}
				}

				retval = new JSONObject(res).toString();
				mCallback.success(retval);	
			} else {
				retval = getSimpleResultJson(-2);
				mCallback.success(retval);
			}
		} else {
			String result = getSimpleResultJsonByBool(true);
			mCallback.success(result);
		}
	}

	/**
	 * Finishes the activity first and still answers errorCode 0 afterwards.
	 */
	private void finishApplication(CallbackContext callbackContext) {
		cordova.getActivity().finish();
		String result = getSimpleResultJson(0);
		callbackContext.success(result);
	}

	/**
	 * Builds e.g. {"errorCode": -2}; the English locale keeps the digits ASCII whatever the device
	 * locale.
	 */
	private String getSimpleResultJson(int errorCode) {
		return String.format(Locale.ENGLISH, "{\"errorCode\": %d}", errorCode);
	}

	/**
	 * Maps true to 0 and false to -2.
	 */
	private String getSimpleResultJsonByBool(boolean ret) {
		return getSimpleResultJson((ret ? 0 : -2));
	}

	/**
	 * Answers the plain strings "true" or "false", not the JSON form used by the other actions.
	 */
	private void isExistSharedFolder(CallbackContext callbackContext) {
		File file = new File(PATH);
		boolean hasDirectory = file.exists();
		if (hasDirectory == true)
			callbackContext.success("true");
		else
			callbackContext.success("false");
	}

	/**
	 * Copies every top-level entry of PATH into directoryPath, which must end with a separator
	 * because names are appended to it directly. Each name is sanitized and then swapped for a
	 * free "(n)" variant if already taken. Answers 1 when the loop completes and 0 on any
	 * exception, e.g. when PATH cannot be listed and list() returns null.
	 */
	private void importDataTo(String directoryPath, CallbackContext callbackContext) {
		try {
			File file = new File (PATH);
			String[] fileList = file.list();
			for (int i = 0; i < fileList.length; i++) {
				File sourceFile = new File (PATH + fileList[i]);
				boolean isFile = sourceFile.isFile();
				String destinationPathName = directoryPath + renameFileHasSpecialCharacter(fileList[i]);
				copyFileOrDirectory(PATH + fileList[i], checkFileNameDuplicated(destinationPathName, isFile));
			}

			callbackContext.success(1);
		} catch (Exception e) {
			callbackContext.success(0);
		}
	}

	/**
	 * Recurses through directories, creating each missing destination folder and sanitizing every
	 * child name, while plain files go to copyFile. Each level catches and prints its own
	 * exception, so a failed entry does not stop its siblings and nothing is rethrown.
	 */
	public void copyFileOrDirectory(String srcDir, String dstDir) throws IOException  {
		try {
			File src = new File(srcDir);
			File dst = new File(dstDir);

			if (src.isDirectory()) {
				if (!dst.exists()) {
					dst.mkdirs();
				}
	
				String files[] = src.list();
				for (int i = 0; i < files.length; i++) {
					String childSrc = (new File(src, files[i])).getPath();
					String childDst = dst.getPath() + "/" + renameFileHasSpecialCharacter(files[i]);
					copyFileOrDirectory(childSrc, childDst);
				}
			} else {
				copyFile(src, dst);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates destFile if absent, then writes the bytes to its parent folder under the sanitized
	 * name through a channel transfer. Both channels are closed in finally, even when the copy
	 * fails.
	 */
	public void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile.getParent() + "/" + renameFileHasSpecialCharacter(destFile.getName())).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}

			if (destination != null) {
				destination.close();
			}
		}
	}	

	/**
	 * Replaces each of the 12 listed characters with "_", e.g. "a:b?.txt" becomes "a_b_.txt".
	 */
	public String renameFileHasSpecialCharacter(String fileName) {
		String[] prohibitFileNameChar = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|", ";", "#", "%"};
		for (int i = 0; i < prohibitFileNameChar.length; i++) {
			if (fileName.contains(prohibitFileNameChar[i])) {
				fileName = fileName.replace(prohibitFileNameChar[i], "_");
			}
		}

		return fileName;
	}	

	// Returns a free path by appending "(n)" before the extension, or null if none is found
	public String checkFileNameDuplicated(String filePath, boolean isFile) {
		String targetFilePath = filePath;
		String postfix = null;
		File targetFile = new File(targetFilePath);

		// A path that is not yet in use is returned unchanged.
		if (!targetFile.exists()) {
			return targetFilePath;
		}

		int filePath_lastSlash = -1;
		int filePath_dot = -1;

		if (targetFilePath.contains(File.separator)) {
			filePath_lastSlash = targetFilePath.lastIndexOf(File.separator);
		}

		if (targetFilePath.contains(".")) {
			filePath_dot =targetFilePath.lastIndexOf(".");
		}

		// Only a file with a dot after the last separator, and that separator past position 0, is
		// split into base and extension. Directories and other names get the separator as postfix,
		// e.g. "/d/folder" tries "/d/folder(1)/".
		if (isFile && filePath_lastSlash > 0 && filePath_lastSlash < filePath_dot) {
			String tempFilePath = filePath.substring(0, filePath_dot);
			postfix = filePath.substring(filePath_dot);

			// Keeps a compound extension together: "/d/a.pdf.psmaenc" becomes base "/d/a" and
			// postfix ".pdf.psmaenc", so candidates look like "/d/a(1).pdf.psmaenc".
			if(EXTENSION.equals(postfix) && tempFilePath.contains(".")) {
				postfix = tempFilePath.substring(tempFilePath.lastIndexOf(".")) + postfix;
				targetFilePath = tempFilePath.substring(0, tempFilePath.lastIndexOf("."));
			} else {
				targetFilePath = tempFilePath;
			}
		} else {
			postfix = File.separator;
		}

		// Tries "(1)", "(2)" and so on until a candidate does not exist, e.g. "/d/report.pdf"
		// gives "/d/report(1).pdf". Null comes back only if every index below MAX_FILE_INDEX is
		// taken.
		for (int i = 1; i < MAX_FILE_INDEX; i++) {
			targetFile = new File(targetFilePath);
			String fileName = targetFile.getName();

			if (isFile) {
				// Trims names longer than 252 minus the postfix length. The first pass cuts a
				// longer name to that limit, and each time the index gains a digit (10, 100 and so
				// on) one more character is dropped. With ".pdf" the limit is 248, so a
				// 300-character name is cut to 248, then to 247 when "(10)" is reached.
				if (fileName.length() > 252 - postfix.length() && i == 1) {
					targetFilePath = targetFile.getParent() + "/" + fileName.substring(0, 252 - postfix.length());
				}

				if (Integer.toString(i).length() > Integer.toString(i - 1).length() && fileName.length() >= 252 - postfix.length()) {
					targetFilePath = targetFile.getParent() + "/" + fileName.substring(0, fileName.length() - 1);
				}
			} else {
				// Directories apply the same trimming against the plain 252 limit.
				if (fileName.length() > 252 && i == 1) {
					targetFilePath = targetFile.getParent() + "/" +fileName.substring(0, 252);
				}

				if (Integer.toString(i).length() > Integer.toString(i - 1).length() && fileName.length() >= 252) {
					targetFilePath = targetFile.getParent() + "/" + fileName.substring(0, fileName.length() - 1);
				}
			}

			String candidatePath = targetFilePath + "(" + Integer.toString(i) + ")";
			if (postfix != null) {
				candidatePath = candidatePath + postfix;
			}

			targetFile = new File(candidatePath);
			if (!targetFile.exists()) {
				return candidatePath;
			}
		}

		return null;
	}
}
