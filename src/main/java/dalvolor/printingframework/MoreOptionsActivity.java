/*
 * Shows an HTML options page in a WebView and hands an updated PrintJobInfo back to the activity
 * that launched it. onResume reads the job and printer from the launching intent and loads the
 * page. The page calls the JavaScriptInterface: dataToHtml supplies the starting options as JSON,
 * and reciveDataFromHtml receives the user's choices. reciveDataFromHtml saves those choices with
 * the printer id, then builds the new job on the main thread, sets it as the result and finishes.
 * The static mColorMode and mCopies carry the current job's values from onResume into dataToHtml.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalvolor.mobileprint.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsActivity extends Activity {
	/**
	 * Key under which the page's whole JSON string is attached to the returned job as an advanced
	 * option.
	 */
	public static String ADVANCED_OPTIONS_KEY = "EXTRA_FIRST_ADVANCED_OPTION";
	
	PrintJobInfo printJobInfo = null;
	PrinterCapabilitiesInfo capabilities = null;
	PrinterInfo printerInfo = null;
	PrintAttributes attributes = null;
	WebView moreOptionsScreenView = null;
	/**
	 * Created with the activity on the main thread; reciveDataFromHtml posts to it because
	 * JavascriptInterface methods are called on a WebView background thread.
	 */
	final Handler myHandler = new Handler();
	static String MY_PREFS_NAME = "KMMP_PREFERRENCE";
	static String KMMP_LAST_USED_MFP = "KMMP_LAST_USED_MFP";
	/**
	 * Static, so the value is shared by every instance; it is set in onResume and read by
	 * dataToHtml to override saved options.
	 */
	public static int mColorMode = PrintAttributes.COLOR_MODE_COLOR; // Google Color
																	// mode
	public static int mCopies = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_options_webview);
		moreOptionsScreenView = findViewById(R.id.webView);
		moreOptionsScreenView.getSettings().setLightTouchEnabled(true);
		moreOptionsScreenView.getSettings().setJavaScriptEnabled(true);
		// The page's script reaches the interface methods through the name "AndroidFunction".
		moreOptionsScreenView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
	}

	@Override
	public void onResume() {
		super.onResume();
		new JavaScriptInterface(this);
		// Both extras must be present; getParcelableExtra returns null for a missing one, and the
		// calls that follow would then throw.
		printJobInfo = getIntent().getParcelableExtra(
				"android.intent.extra.print.PRINT_JOB_INFO");
		printerInfo = getIntent().getParcelableExtra(
				"android.intent.extra.print.EXTRA_PRINTER_INFO");
		mColorMode = printJobInfo.getAttributes().getColorMode();
		mCopies = printJobInfo.getCopies();
		// Needs at least one page range, because an empty array fails at index 0.
		PageRange[] pages = printJobInfo.getPages();
		int startPage = pages[0].getStart();
		int endPage = pages[0].getEnd();
		// The capabilities must be non-null and list at least one resolution;
		// createPrintInfoForMoreOptions reuses them.
		capabilities = printerInfo.getCapabilities();
		attributes = new PrintAttributes.Builder()
				.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(capabilities.getResolutions().get(0)).build();
	
		moreOptionsScreenView.loadUrl("file:///android_asset/www/more_options.html");
		moreOptionsScreenView.setLongClickable(false);
	}
	/**
	 * Every listed key must be present and copies must read as an int, otherwise a JSONException
	 * leaves the result null. Only copies and selectColor change the job; media is fixed to A4 and
	 * resolution to the printer's first one.
	 */
	public PrintJobInfo createPrintInfoForMoreOptions(String jsonDataPrint ) {
		PrintJobInfo printJobInfo = null;
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonDataPrint);
			int printCopies = jsonObj.getInt("copies");
			String selectedColor = jsonObj.getString("selectColor");
			String userAuthentication = jsonObj.getString("userAuthentication");
			String accountAuthentication = jsonObj
					.getString("accountAuthentication");
			String printKind = jsonObj.getString("print");
			String printFeedTray = jsonObj.getString("inputTray");
			String printrange = jsonObj.getString("printRange");
			String printrangeStart = jsonObj.getString("printRangeStart");
			String printrangeEnd = jsonObj.getString("printRangeEnd");
			String printCollate = jsonObj.getString("Collate");
			String printOffset = jsonObj.getString("Offset");
			String print_staple = jsonObj.getString("staple");
			String print_punch = jsonObj.getString("Punch");
			PrintAttributes.Builder attributesBuilder = new PrintAttributes.Builder();
			// Only the exact color string gives color; any other value, such as the grayscale
			// string from dataToHtml, gives monochrome.
			if(selectedColor.equals("KMPF_VID_PRINT_COLOR_CHOICE_COLOR")){
				attributesBuilder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
			}else{
				attributesBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
			}
			attributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
			attributesBuilder.setResolution(capabilities.getResolutions().get(0));
			attributes = attributesBuilder.build();
			PrintJobInfo.Builder newJobInfoBuilder = new PrintJobInfo.Builder(
					this.printJobInfo);
			newJobInfoBuilder.setAttributes(attributes);
			newJobInfoBuilder.setCopies(printCopies);
			// The full JSON travels with the job, so settings other than copies and color are
			// carried only as this raw string.
			newJobInfoBuilder.putAdvancedOption(ADVANCED_OPTIONS_KEY, jsonDataPrint);

			printJobInfo = newJobInfoBuilder.build();
		} catch (JSONException e) {
		}
		// Null when parsing failed, and reciveDataFromHtml then puts that null into the result
		// intent.
		return printJobInfo;
	}

	@Override
	public void onBackPressed() {
		// Back is handed to the page's done() instead of the default handling, so the activity
		// does not finish here; in this code finish is called only from reciveDataFromHtml.
		moreOptionsScreenView
				.loadUrl("javascript:done();");

	}

	/**
	 * Non-static, so its methods can use the activity's printerInfo, handler and preferences.
	 */
	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public String reciveDataFromHtml(final String jsonParam) {
			SharedPreferences.Editor editor = getSharedPreferences(
					MY_PREFS_NAME, MODE_PRIVATE).edit();
			// The raw JSON is stored together with the current printer's id, so dataToHtml
			// restores it only for that same printer.
			editor.putString("more_options", jsonParam);
			editor.putString(KMMP_LAST_USED_MFP, printerInfo.getId().getLocalId());
			editor.commit();
			// Posted so that building the result and finish run on the main thread, while "" is
			// returned to the page at once.
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(
							"android.intent.extra.print.PRINT_JOB_INFO",
							createPrintInfoForMoreOptions(jsonParam));
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			});
			return "";
		}

		@JavascriptInterface
		public String dataToHtml() {
			SharedPreferences sharedPreference = getSharedPreferences(
					MY_PREFS_NAME, MODE_PRIVATE);
			String printerIDForMoreOption = sharedPreference.getString(
					KMMP_LAST_USED_MFP, null);
			String printerIDCurrent = printerInfo.getId().getLocalId();
			// These defaults are used when nothing is saved for the current printer.
			String jsonObj = "{\n\"inputTray\" : \"KMPF_VID_PRINT_FEED_TRAY_AUTO\",\n\"selectColor\" : \"KMPF_VID_PRINT_COLOR_CHOICE_COLOR\",\n\"staple\" : \"KMPF_VID_PRINT_STAPLE_OFF\",\n\"print\" : \"KMPF_VID_PRINT_KIND_SIMPLEX\",\n\"copies\" : \"1\",\n\"Punch\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n\"printRange\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n\"printRangeStart\" : \"1\",\n\"printRangeEnd\" : \"1\",\n\"userAuthentication\" : \"KMPF_VID_PRINT_PUNCH_AUTO\",\n\"userAuthentication_username\" : \"\",\n\"userAuthentication_password\" : \"\",\n\"accountAuthentication\" : \"KMPF_VID_PRINT_PUNCH_OFF\",\n\"accountAuthentication_username\" : \"\",\n\"accountAuthentication_password\" : \"\",\n\"Collate\" : \"KMPF_VID_PRINT_PUNCH_AUTO\",\n\"Offset\" : \"KMPF_VID_PRINT_PUNCH_OFF\"\n}";

			// A null or empty saved id, or a different printer, skips the restore and keeps the
			// defaults.
			if (!TextUtils.isEmpty(printerIDForMoreOption) && printerIDForMoreOption.equals(printerIDCurrent)) {

				String jsonMoreOptions = sharedPreference.getString(
						"more_options", null);
				if (null != jsonMoreOptions) {
					jsonObj = jsonMoreOptions;
				}
				JSONObject jsonObject;
				try {
					// The current job's copies and color replace the saved ones, so the values
					// from the system print dialog win.
					jsonObject = new JSONObject(jsonObj);
					jsonObject.remove("copies");
					jsonObject.put("copies", mCopies);
					jsonObject.remove("selectColor");
					if (mColorMode == PrintAttributes.COLOR_MODE_COLOR) {
						jsonObject.put("selectColor",
								"KMPF_VID_PRINT_COLOR_CHOICE_COLOR");
					} else {
						jsonObject.put("selectColor",
								"KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE");
					}
					jsonObj = jsonObject.toString();
				} catch (JSONException e) {
				}

			}
			// overriding print sheet values
				JSONObject jsonObject;
				// Applied on every path, defaults included. For example, a job with 3 copies in
				// monochrome gives copies 3 and the grayscale selectColor. If the JSON fails to
				// parse, jsonObj is returned unchanged.
				try {
					jsonObject = new JSONObject(jsonObj);
					jsonObject.remove("copies");
					jsonObject.put("copies", mCopies);
					jsonObject.remove("selectColor");
					if (mColorMode == PrintAttributes.COLOR_MODE_COLOR) {
						jsonObject.put("selectColor",
								"KMPF_VID_PRINT_COLOR_CHOICE_COLOR");
					} else {
						jsonObject.put("selectColor",
								"KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE");
					}
					jsonObj = jsonObject.toString();
				} catch (JSONException e) {
				}
			return jsonObj;
		}
		
		@JavascriptInterface
		public String printerNameToHtml() {
			// Removes SearchJob's ID_PREFIX from the local id. For ids that SearchJob builds, what
			// remains is the device's ipAddr.
			return printerInfo.getId().getLocalId().replace(SearchJob.ID_PREFIX, "");
		}
		
		@JavascriptInterface
		public String getStringFromAsset(String key) {
			// Returns null when the key or the strings file is missing (see Util).
			return Util.getValueFromAssetString(mContext, key);
		}
		
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}
}
