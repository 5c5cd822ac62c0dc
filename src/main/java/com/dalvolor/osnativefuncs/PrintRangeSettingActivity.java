/*
 * Shows a web page and turns it into printable image or PDF files, returning their paths to the
 * caller in the activity result. The visible WebView and a second capture WebView load the same
 * URL. The OK button or a broadcast runs startCapture, which shows a progress spinner and posts a
 * message to CaptureHandler on the main looper. The handler either builds a one-page PDF or starts
 * a worker thread that writes JPEGs with captureScreenAll or captureScreenPart; the worker reaches
 * the WebView only through callOnUiThread. Results return to the main thread, where
 * callCaptureScreen finishes with RESULT_OK or a dialog reports an error or cancellation.
 */
package com.dalvolor.osnativefuncs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvolor.osnativefuncs.exception.OSNativeFuncsPageOverException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintRangeSettingActivity extends Activity implements PrintRangeSettingListener {

	/**
	 * Upper bound on the whole-page height divided by the page height in createParcelBitmap's
	 * fit-to-one-page check; a quotient above 4 throws OSNativeFuncsPageOverException.
	 */
	public static final float CHECK_ONEPAGEPRINT_LIMIT_PAGE = 4.0f;
    /**
     * Base page slice size in pixels; createParcelBitmap rescales the height to the content width,
     * so only the 530:750 ratio carries over.
     */
    public static final int MAX_WIDTH = 530;
    public static final int MAX_HEIGHT = 750;
	/**
	 * These values are both the spinner choice held in mCheckedButton and the Message.what posted
	 * to CaptureHandler.
	 */
	private static final int CAPTURE_OPTION_ALL = 0;
	private static final int CAPTURE_OPTION_ALL_FIT_ONE_PAGE = 1;
	private static final int CAPTURE_OPTION_PART = 2;
	/**
	 * Return codes of captureScreenAll; the handler treats any nonzero value as failure and uses
	 * PAGE_OVER to choose the page-limit message over the generic error.
	 */
	private static final int CAPTURE_SCREEN_RESULT_PAGE_OVER = -2;
	private static final int CAPTURE_SCREEN_RESULT_ERROR = -1;
	private static final int CAPTURE_SCREEN_RESULT_OK = 0;
	/**
	 * 10 MiB ceiling for the drawing-cache copy in captureScreenPart; checkBitmapSize compares
	 * width times height times BITMAP_DEPTH against it.
	 */
	private static final int BITMAP_MAX_SIZE = 10 * 1024 * 1024;
	private static final int BITMAP_DEPTH = 2;
	/**
	 * Number of ACTION_MOVE events after ACTION_DOWN below which an ACTION_UP counts as a tap and
	 * is swallowed by the touch listener.
	 */
	private static final int TAP_MOVING_THRESHOLD = 6;
	public static final String EXTENSION_JPEG = ".jpeg";
	public static final int SIZE_M_BYTE = 1048576;
	
	private CaptureHandler mCaptureHandler = null;
	/**
	 * File paths produced by the current capture; the worker fills it and callCaptureScreen hands
	 * it back to the caller.
	 */
	ArrayList<String> mList = new ArrayList<String>();
	private Context mContext;
	private ProgressDialog mProgress;
	private ProgressDialog mCancelProgress;
	private boolean mDesktopSite = false;
	/**
	 * Chosen capture range, updated by the spinner and read by startCapture; starts as the
	 * all-pages option.
	 */
	private int mCheckedButton = CAPTURE_OPTION_ALL;
	private String mPageTitle = null;
	private String package_name = null;
	private Resources resources = null;
	protected WebView mWebview;
	protected WebView mWebviewForCapture;
	int mPreEvent = 0;
	int mMoveCount = 0;
	private Picture mPicture = null;
	private CaptureWebView mWv = null;
	private Dialog mAlertDialog = null;
	private PrintRangeSettingReceiver mReceiver = null;
	/**
	 * Output directory taken from the launching intent; file names are appended to it with a
	 * separator.
	 */
	private String mCapturePath = null;
	/**
	 * Defaults for the on-screen texts; setResourceMessage replaces each one whose key is present
	 * in the caption JSON.
	 */
	private String mResourceStrTitle = "Title";
	private String mResourceStrTarget = "Target";
	private String mResourceStrOKButton = "OK";
	private String mResourceStrAllPageLbl = "ALL";
	private String mResourceStrOnePageLbl = "ONE_PAGE";
	private String mResourceStrDispOnlyLbl = "DISP_ONLY";
	private String mResourceStrProgMsg = "Progress";
	private String mResourceStrOnePageOverMsg = "Over 5Page Error";
	private String mResourceStrErrMsg = "Error";
	private String mResourceStrErrOKButton = "OK";
	private String mResourceStrCancelButton = "Cancel";
	private String mResourceStrCancelProgMsg = "Cancelling...";
	private String mResourceStrCanceledMsg = "Cancelled";
	/**
	 * Paper size value passed unchanged to KMPdfView for the fit-to-one-page PDF.
	 */
	private String mPaperSizeDef = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Layouts and view ids are looked up by name in the application's package with
        // getIdentifier, so each lookup yields 0 if the resource name is absent.
        package_name = getApplication().getPackageName();
        resources = getApplication().getResources();
        //画面を縦向きに固定
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Android5.1以上でslowWholeDocumentDrawを有効化
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            // enableSlowWholeDocumentDraw has to be called before any WebView is created, so it
            // comes ahead of setContentView, which inflates both WebViews.
            WebView.enableSlowWholeDocumentDraw();
        }
		mContext = this;
		// Bound to the main looper so the capture messages and their PDF callbacks run on the UI
		// thread.
		mCaptureHandler = new CaptureHandler(Looper.getMainLooper(), this);
		// getWebCaptureImage's broadcast starts the capture, as the OK button does.
		mReceiver = PrintRangeSettingReceiver.register(this, new PrintRangeSettingReceiver.PrintRangeSettingReceiverListener() {
			@Override
			public void onCaptureEvent() {
				startCapture();
			}
		});
		setContentView(resources.getIdentifier("activity_web", "layout", package_name));

		Intent intent = getIntent();
		Uri uri = null;
		if (intent != null) {
			uri = intent.getData();
		}
		// The caption JSON has to be applied before any label or the spinner adapter reads the
		// resource strings.
		String tmpResourceString = intent.getStringExtra(OSNativeFuncs.EXTRA_JSON_KEY_WEB_CAPTION);
		mCapturePath = intent.getStringExtra(OSNativeFuncs.EXTRA_JSON_KEY_CAP_PATH);

		setResourceMessage(tmpResourceString);

		TextView textView = findViewById(resources.getIdentifier("title", "id", package_name));
		if (textView != null) {
			textView.setText(mResourceStrTitle);
		}

		mWebview = findViewById(resources.getIdentifier("browser_web", "id", package_name));
		if(mWebview != null) {
			mWebview.setWebViewClient(new WebViewClient());
			WebSettings settings = mWebview.getSettings();
			setWebSetting(settings);
		}

		mWebviewForCapture = findViewById(resources.getIdentifier("browser_web_for_capture", "id", package_name));
		if(mWebviewForCapture != null) {
			mWebviewForCapture.setWebViewClient(new WebViewClient());
			WebSettings settings = mWebviewForCapture.getSettings();
			setWebSetting(settings);
		}

		textView = findViewById(resources.getIdentifier("target", "id", package_name));
		if (textView != null) {
			textView.setText(mResourceStrTarget);
		}

		ImageButton homeButton = findViewById(resources.getIdentifier("btn_home", "id", package_name));
		if (homeButton != null) {
			homeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					onCancelButtonClick();
					return true;
				}
			});
		}

		Spinner spinner = findViewById(resources.getIdentifier("target_spinner", "id", package_name));
		if (spinner != null) {
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					if ((parent != null)) {
						Spinner spinner = (Spinner)parent;
						String spinnerText = spinner.getSelectedItem().toString();
						TextView selectedView = (TextView)spinner.getSelectedView();
						// The selected item's view shows its label followed by a down-pointing
						// triangle; the range is chosen by comparing the plain item text with the
						// three labels, and if two labels are equal the first match wins.
						selectedView.setText(spinnerText + " " +  "\u25BD");
						if (mResourceStrAllPageLbl.equals(spinnerText)) {
							mCheckedButton = CAPTURE_OPTION_ALL;
						} 
						else if (mResourceStrOnePageLbl.equals(spinnerText)) {
							mCheckedButton = CAPTURE_OPTION_ALL_FIT_ONE_PAGE;
						} 
						else if (mResourceStrDispOnlyLbl.equals(spinnerText)) {
							mCheckedButton = CAPTURE_OPTION_PART;
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView parent) {
				}
			});
			// Items are added in the same order as the option constants, and the initial selection
			// is the all-pages label, which fires onItemSelected and sets mCheckedButton.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.add(mResourceStrAllPageLbl);
			adapter.add(mResourceStrOnePageLbl);
			adapter.add(mResourceStrDispOnlyLbl);
			spinner.setAdapter(adapter);			//アダプタ設定
			spinner.setSelection(adapter.getPosition(mResourceStrAllPageLbl));
		}

		CheckBox checkBox = findViewById(resources.getIdentifier("chkDesktopSite", "id", package_name));
		checkBox.setChecked(mDesktopSite);
		if (checkBox != null) {
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = ((CheckBox) v).isChecked();
					mDesktopSite = isChecked;
					// Only the visible WebView gets the desktop user agent; the capture WebView
					// keeps its own settings.
					setDesktopMode(mWebview, mDesktopSite);
				}
			});
		}

		Button button = findViewById(resources.getIdentifier("webpage_button", "id", package_name));
		if (button != null) {
			button.setText(mResourceStrOKButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startCapture();
				}
			});
		}

		if(mWebview != null) {
			// initWebView replaces the plain client set above, and it runs before loadUrl so
			// onPageStarted already mirrors the very first load into the capture WebView.
			initWebView();
			if (uri != null) {
				mWebview.loadUrl(uri.toString());
			}
		}
	}

	private void setDesktopMode(WebView webView, boolean enabled) {
		// Switches the WebView between its default user agent and a desktop-like one, then reloads
		// so the page is fetched again with the new agent and scale.
		String newUserAgent = webView.getSettings().getUserAgentString();

		if (enabled) {
			try {
				String webkitAgent = webView.getSettings().getUserAgentString();
				// Takes the first parenthesised platform part of the agent, for example "(Linux;
				// Android 10; Pixel)", and puts "(X11; Linux x86_64)" in its place before dropping
				// "Mobile"; if either parenthesis is missing, substring throws and the agent is
				// left unchanged.
				String oldAgent = webkitAgent.substring(webkitAgent.indexOf("("), webkitAgent.indexOf(")") + 1);
				newUserAgent = webView.getSettings().getUserAgentString().replace(oldAgent, "(X11; Linux x86_64)");
				newUserAgent = newUserAgent.replace("Mobile", "");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Passing null to setUserAgentString restores the WebView's default agent.
			newUserAgent = null;
		}

		webView.getSettings().setLoadWithOverviewMode(enabled);
		webView.getSettings().setUserAgentString(newUserAgent);
		if (enabled) {
			// 90 sets the initial zoom to 90 percent; 0 returns to the WebView's default scaling.
			webView.setInitialScale(90);
		} else {
			webView.setInitialScale(0);
		}
		webView.reload();
	}

	private static boolean isTablet(Context context) {
		// Treats a device whose smallest screen width is at least 600 dp as a tablet.
		return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the register call in onCreate so the receiver is not leaked after the
		// activity is gone.
		mReceiver.unregister(this);

		if(mAlertDialog != null) {
			if(mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		}

		// Frees any full-page bitmap the CaptureWebView may still hold.
		releaseCaptureBitmap();
	}
	
	private void initWebView() {
		// Links are followed inside the WebView, and each page start is copied to the capture
		// WebView so both views show the same URL.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 証明書エラー時は読み込みを中止する
				super.onReceivedSslError(view, handler, error);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if(mWebviewForCapture != null) {
					// The capture WebView loads the URL independently, so the two views may finish
					// loading at different times.
					mWebviewForCapture.loadUrl(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A navigation to about:blank is swallowed and leaves the current page in place.
				if (url.equalsIgnoreCase("about:blank")) {
					return true;
				}				
				view.loadUrl(url);
				return true;
			}
		});
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView does not act on it.
				return true;
			}
		});

		mWebview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// mMoveCount starts at 0 on each ACTION_DOWN and counts the ACTION_MOVE events
				// that follow.
				switch ( event.getAction() ){
				case MotionEvent.ACTION_DOWN:
					mMoveCount = 0;
					break;

				case MotionEvent.ACTION_MOVE:
					mMoveCount++;
					break;
				}
				// An ACTION_UP after fewer than 6 moves is consumed, so the WebView never sees the
				// end of a short tap; longer drags and scrolls pass through.
				if ((event.getAction() == MotionEvent.ACTION_UP) && (mMoveCount < TAP_MOVING_THRESHOLD)) {
					return true;
				}
				mPreEvent = event.getAction();
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:	
				// While the progress spinner is showing, the back key is swallowed so a capture
				// cannot be abandoned halfway; once it is gone, back acts like the home button and
				// cancels.
				if(!mCaptureHandler.isFinish()) {
					return true;
				}
				onCancelButtonClick();
				return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	private void setResourceMessage(String resourceString) {
		// An empty or null caption keeps every default; if parsing fails, strings set before the
		// exception stay and the rest keep their defaults.
		if (TextUtils.isEmpty(resourceString) == false) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(resourceString);
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_TITLE)) {
					mResourceStrTitle = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_TITLE);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_TRGT_LBL)) {
					mResourceStrTarget = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_TRGT_LBL);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_OK_BTN)) {
					mResourceStrOKButton = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_OK_BTN);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_ALL_LBL)) {
					mResourceStrAllPageLbl = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_ALL_LBL);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_ONE_LBL)) {
					mResourceStrOnePageLbl = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_ONE_LBL);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_DISP_LBL)) {
					mResourceStrDispOnlyLbl = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_DISP_LBL);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_PRG_MSG)) {
					mResourceStrProgMsg = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_PRG_MSG);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_LMT_MSG)) {
					mResourceStrOnePageOverMsg = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_LMT_MSG);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_ERR_MSG)) {
					mResourceStrErrMsg = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_ERR_MSG);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_DLG_BTN)) {
					mResourceStrErrOKButton = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_DLG_BTN);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSL_DLG_BTN)) {
					mResourceStrCancelButton = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSL_DLG_BTN);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSL_DLG_MSG)) {
					mResourceStrCancelProgMsg = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSL_DLG_MSG);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSLD_DLG_MSG)) {
					mResourceStrCanceledMsg = obj.getString(OSNativeFuncs.JSON_KEY_WEB_ITEM_CSLD_DLG_MSG);
				}
				if (obj.has(OSNativeFuncs.JSON_KEY_WEB_PAPER_SIZE_DEF_A4)) {
					mPaperSizeDef = obj.getString(OSNativeFuncs.JSON_KEY_WEB_PAPER_SIZE_DEF_A4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void onCancelButtonClick() {
		Intent resultIntent = new Intent();
		// The caller gets RESULT_CANCELED with an empty intent.
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	private void startCapture() {
		// Each capture answers only its own files, not those of a failed or cancelled one.
		mList.clear();
		// The title is read now, on the UI thread, because the worker later uses it for the file
		// name and the result bundle.
		mPageTitle = mWebview.getTitle();
		mProgress = new ProgressDialog(mContext);
    	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(mResourceStrProgMsg);
		mProgress.setCancelable(false);
		// The cancel button does not stop the work directly: it swaps the progress spinner for a
		// cancelling spinner, whose visibility isProgressCancelling reports to the slice loop and
		// the result handlers.
		mProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, mResourceStrCancelButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if((mProgress != null)&&(mProgress.isShowing())) {
							mProgress.dismiss();
							mProgress = null;
						}
						mCancelProgress = new ProgressDialog(mContext);	// スピナ表示(キャンセル)
						mCancelProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mCancelProgress.setMessage(mResourceStrCancelProgMsg);
						mCancelProgress.setCancelable(false);
						mCancelProgress.show();
					}
				} );
		mProgress.show();

		boolean progressAvailable = true;
		// When startCaptureViewIfNeeded returns true it has arranged to post the capture message
		// itself, so start is told not to post a second one; when it returns false, start posts
		// the message after 100 ms.
		if (mCheckedButton == CAPTURE_OPTION_ALL || mCheckedButton == CAPTURE_OPTION_ALL_FIT_ONE_PAGE) {
			if (startCaptureViewIfNeeded(mCaptureHandler, mCheckedButton)) {
				progressAvailable = false;
			}
			mCaptureHandler.start(mCheckedButton, progressAvailable);
		} else if (mCheckedButton == CAPTURE_OPTION_PART) {
			mCaptureHandler.start(mCheckedButton, progressAvailable);
		}
	}
	/**
	 * ALL表示スクリーンショット取得処理
	 */
	private int captureScreenAll(String capturePath, boolean isAllFitOnePage, ArrayList<String> capturedList) {
		// Runs on the worker thread and writes the whole page as JPEG slices, adding their paths
		// to capturedList; it returns one of the CAPTURE_SCREEN_RESULT codes.
		mWv = (CaptureWebView)mWebview;

		// 画面の向きに合わせて取得
		int sliceHeight = MAX_HEIGHT;		//縦向き
		// sliceWidth and sliceHeight go to createParcelBitmap as w and h.
		int sliceWidth = MAX_WIDTH;
		// In landscape the base slice becomes 750 wide by 530 high.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// 横向きの場合は幅と高さを入れ替える
			sliceHeight = sliceWidth;
			sliceWidth = MAX_HEIGHT;
		}
		while (true) {
			// A bitmap prepared earlier by captureBitmap is used first; when there is none, a
			// Picture of the page is taken instead.
			Bitmap bitmap = mWv.getBitmap();
			// A picture from an earlier capture must not take the place of the fresh bitmap.
			mPicture = null;
			if(bitmap == null) {
				// The picture is taken on the UI thread, and this worker waits for it.
				Callable<Picture> capture = new Callable<Picture>() {
					@Override
					public Picture call() {
						return mWv.capturePicture();
					}
				};
				mPicture = callOnUiThread(capture);
				// A Picture of zero width or height is taken again until it has content or the
				// call fails and gives null.
				while((mPicture != null) && ((mPicture.getWidth() == 0) || (mPicture.getHeight() == 0))) {
					mPicture = callOnUiThread(capture);
				}
				if(mPicture == null) {
					return CAPTURE_SCREEN_RESULT_ERROR;
				}
			}
			try {
				// 既存のキャプチャファイルを削除
				deleteFileArray(capturePath);
				String[] captureFile =  createParcelBitmap(capturePath, mPicture, bitmap, sliceWidth, sliceHeight, isAllFitOnePage);
				// An empty array still counts as success, which happens when a cancel stops the
				// slicing before the first page.
				if ((captureFile != null) && (captureFile.length > 0)) {
	                Collections.addAll(capturedList, captureFile);
	            }
		        if(captureFile == null) {
		            return CAPTURE_SCREEN_RESULT_ERROR;
		        }
		        return CAPTURE_SCREEN_RESULT_OK;
			} 
			catch(IOException ioe) {
				// With a prepared bitmap, IO, memory and other errors are not returned: the bitmap
				// is released and the loop runs again so the next pass can use a Picture. Without
				// a bitmap, the same errors end the capture, and a page-over always ends it.
				if(bitmap == null) {
					return CAPTURE_SCREEN_RESULT_ERROR;
				}
			}
			catch(OutOfMemoryError oome) {
				if(bitmap == null) {
					return CAPTURE_SCREEN_RESULT_ERROR;
				}
			}
			catch(OSNativeFuncsPageOverException opoe) {
				return CAPTURE_SCREEN_RESULT_PAGE_OVER;
			}
			catch(Exception e) {
				if(bitmap == null) {
					return CAPTURE_SCREEN_RESULT_ERROR;
				}
			}
			// 取得済みビットマップを解放し、Pictureで再試行する
			mWv.releaseBitmap();
		}
	}
	
	/**
	 * PART表示スクリーンショット取得処理
	 */
	private boolean captureScreenPart(String capturePath) {
		//スクリーンショットを取得する。
		// The WebView and its drawing cache are touched on the UI thread only: this worker gets a
		// copy of the cache, writes it and recycles it.
		Bitmap bitmap = callOnUiThread(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				// Inside the callable, running on the UI thread: the cache is copied because it
				// belongs to the view and is dropped when the drawing cache is turned off.
				mWebview.setDrawingCacheEnabled(true);
				Bitmap cache = mWebview.getDrawingCache();
				Bitmap copy = (cache != null) ? cache.copy(cache.getConfig(), false) : null;
				mWebview.setDrawingCacheEnabled(false);
				return copy;
			}
		});
		// A missing cache or one above the size limit fails the capture without writing a file.
		if ((bitmap == null) || !checkBitmapSize(bitmap.getWidth(), bitmap.getHeight())) {
			return false;
		}

		OutputStream output = null;

		try {
			// The file is written at the full path given, which already ends in .jpeg, at JPEG
			// quality 100.
			output = new FileOutputStream(capturePath);
			//プリントする画像をアプリのデータ領域に JPG 形式で保存する。
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		} catch (IOException e) {
			// On the failure path the copy is recycled here; on success it is recycled after the
			// stream is closed.
			bitmap.recycle();
			return false;
		} finally{
			if(output != null) {
				try {
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		bitmap.recycle();
		return true;
	}

	/**
	 * Runs task on the UI thread, which alone may touch the WebView, and waits for its result.
	 * Returns null when the task throws.
	 */
	private <T> T callOnUiThread(Callable<T> task) {
		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it; the caller then blocks in get until it has run.
		FutureTask<T> future = new FutureTask<T>(task);
		runOnUiThread(future);
		try {
			// An interrupted wait also ends up as null, the same as a task that throws.
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * キャプチャで作ったビットマップを解放する
	 */
	private void releaseCaptureBitmap() {
		// The view is looked up again by id, the same one held in mWebview, and must be a
		// CaptureWebView.
		CaptureWebView wv = findViewById(resources.getIdentifier("browser_web", "id", package_name)); 
		if( wv != null ) {
			wv.releaseBitmap();
		}
	}

	/**
	 * アプリのデータ領域のディレクトリ取得関数
	 */
	private File getAppDataFilesDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * アプリのデータ領域のパス取得関数
	 */
	private String getAppDataFilesPath(Context context) {
		File fileDir = getAppDataFilesDir(context);
		return fileDir.getAbsolutePath();
	}

	/**
	 * アプリのデータ領域配下のディレクトリのパス取得関数(無ければ作成する)
	 */
	private String getTempDirExtra(Context context, String extData) {
		File fileDir = null;
		// Builds files-dir/extData/ with a trailing separator; mkdir creates only the last
		// directory level.
		String tempFilePath = getAppDataFilesPath(context) + File.separator + extData + File.separator;
		fileDir = new File(tempFilePath);
		if (!fileDir.exists()) {
			fileDir.mkdir();
		}
		return tempFilePath;
	}
	
	/**
	 * キャプチャファイルを削除する
	 */
	private void deleteFileArray(String path) {
        
        // Deletes path0, path1 and so on, stopping at the first missing index: with path0 and
        // path1 present but not path2, two files go and path3 is left. Any exception is swallowed.
        if(TextUtils.isEmpty(path)) {
        	return;
        }
		int index = 0;
		String filePath = path + String.valueOf(index);
		try {
		while (true) {
			File file = new File(filePath);
			if(!file.exists()) {
				break;
			}
			file.delete();
			index++;
			filePath = path + String.valueOf(index);
		}
		} catch (Exception e) {
		}
	}

	/*
	 * Bitmapをページ単位に分割してJPEGファイルに保存する
	 * filePath 保存先パス
	 * picture キャプチャしたPicture
	 * resourceBitmap 取得済みのbitmap
	 * w 幅
	 * h 高さ
	 */
	public String[] createParcelBitmap(String filePath, Picture picture, Bitmap resourceBitmap,
			int w,
			int h, boolean isAllFitOnePage) throws Exception {

		// Cuts the page into page-sized JPEGs named filePath plus a running index plus .jpeg,
		// drawing from picture when it is present and from resourceBitmap otherwise, and returns
		// their paths in order. On any failure it deletes the files already written and rethrows.
		Bitmap sliceBitmap = null;
		int comY = 0;
		int destViewWidth = 0;
		int destViewHeight = 0;
		int cnt = 0;
		boolean isReleaseByPreCapturedBitmap = false;

		String[] imageUrlList = null;
		List <String> imageTempFiles = new ArrayList<String>();
		
		Canvas canvas = null;
		Rect destRect = null;
		try {
			// The page size comes from the Picture when there is one, otherwise from the prepared
			// bitmap.
			if (picture == null) {
				destViewWidth = resourceBitmap.getWidth();
				destViewHeight = resourceBitmap.getHeight();
			} else {
				destViewWidth = picture.getWidth();
				destViewHeight = picture.getHeight();
			}
			imageTempFiles = new ArrayList<String>();		//FILE格納リストの初期化
			if (isAllFitOnePage) {
				if (destViewWidth > w) {
					// The page height is scaled to the content width: with w 530, h 750 and a
					// content width of 1060, h becomes 1500.
					h = (int)(((float)h / w) * destViewWidth);
				}
		        // Integer division: with h 1500, a height of 7499 gives 4 and passes, while 7600
		        // gives 5 and throws, so up to just under five pages fit.
		        if (destViewHeight / h > CHECK_ONEPAGEPRINT_LIMIT_PAGE) {
		        	throw new OSNativeFuncsPageOverException();
		        }
	        	// Without a Picture, the prepared bitmap itself becomes the single page and no
	        	// canvas is made; h is then set to the full height so the loop below writes one
	        	// file.
	        	if (picture == null) {
	    	        sliceBitmap = resourceBitmap;
	    	        isReleaseByPreCapturedBitmap = true;
	        	}
	        	else{
	            	sliceBitmap = Bitmap.createBitmap(destViewWidth, destViewHeight, Bitmap.Config.RGB_565);
	        	}
	        	// 全体を1ページとして出力する
	        	h = destViewHeight;
			} else {
				// In all three cases the slice keeps the w:h ratio at the content width: a width
				// of 360 gives h = 750/530 × 360 = 509.
				if (destViewWidth < w) {
					h = (int)(((float)h / w) * destViewWidth);
		        	sliceBitmap = Bitmap.createBitmap(destViewWidth, h, Bitmap.Config.RGB_565);
				} else if (destViewWidth == w) {
		        	sliceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	            } else {
	            	h = (int)(((float)h / w) * destViewWidth);
		        	sliceBitmap = Bitmap.createBitmap(destViewWidth, h, Bitmap.Config.RGB_565);
	            }
			}
	        
	        // The canvas draws into the slice bitmap; it is skipped when the slice is the borrowed
	        // prepared bitmap, which is written as it is.
	        if (!isReleaseByPreCapturedBitmap) {
                canvas = new Canvas(sliceBitmap);
	            canvas.drawColor(Color.WHITE);
	        }

	        // A cancel stops the loop between pages; pages written so far are still returned.
	        while (comY < destViewHeight) {
	        	if (isProgressCancelling()) {
	        		break;
	        	}
                if (canvas != null) {
	                // Each page draws the whole source shifted up by cnt × h, so page cnt shows
	                // rows cnt×h to (cnt+1)×h. With a height of 1200 and h 509, pages start at 0,
	                // 509 and 1018, and the third is mostly white from the clearing fill.
	                int offsetY = -(cnt * h);
	                destRect = new Rect(0, offsetY, destViewWidth, destViewHeight + offsetY);
	                if (picture == null) {
		                canvas.drawBitmap(resourceBitmap, null, destRect, null);
	                }
	                else {
	                	canvas.drawPicture(picture, destRect);
	                }
                }
                comY += h;
				// The path is recorded right after the file is opened, so the cleanup in finally
				// also sees a file whose write failed.
				FileOutputStream output = new FileOutputStream(new File(filePath + cnt +EXTENSION_JPEG));
				imageTempFiles.add(filePath +cnt+EXTENSION_JPEG);
				sliceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();
				output = null;
				if (canvas != null) {
					canvas.drawColor(Color.WHITE);
				}
                cnt++;
	        }
	        // imageUrlList is set only once every page is written; the finally block treats null
	        // as failure.
	        imageUrlList = new String[imageTempFiles.size()];
	        int index = 0;
	        int fileCount = imageTempFiles.size();
	        while(index != fileCount) {
	        	imageUrlList[index] = imageTempFiles.get(index);
	        	index++;
	        }
		} catch (IOException e) {
			// Each failure is rethrown as the same kind, so captureScreenAll can still tell a
			// page-over from other errors.
			throw new IOException();
		} catch (OutOfMemoryError e) {
			throw new OutOfMemoryError();
		} catch (OSNativeFuncsPageOverException e) {
			throw new OSNativeFuncsPageOverException();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			// The borrowed prepared bitmap belongs to the CaptureWebView and is released through
			// releaseBitmap, not recycled here.
			if (!isReleaseByPreCapturedBitmap && (sliceBitmap != null)) {
				sliceBitmap.recycle();
			}
			// 失敗時は作成済みのファイルを削除する
			if (imageUrlList == null) {
		        // On failure every file written so far is deleted, so no partial page set is left
		        // behind.
		        int fileCount = imageTempFiles.size();
		        for (int fileIndex = 0; fileIndex != fileCount; fileIndex++) {
		        	if (imageTempFiles.get(fileIndex) != null) {
		        		File f = new File(imageTempFiles.get(fileIndex));
						if (f.exists()) {
							f.delete();
						}
		        	}
		        }
			}
		}
		return imageUrlList;
	}

	@Override
	public void callCaptureScreen(ArrayList<String> files) {
   
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		// The result bundle holds "0" as the result, the page title and, when files exist, a list
		// of bundles each with a full path and a bare file name.
		bundle.putString(OSNativeFuncs.JSON_KEY_RESULT, "0");
		ArrayList<Bundle> images = new ArrayList<Bundle>();
		if((files != null) && (files.size() > 0)) {
            final Iterator<String> fileIt = files.iterator();
            while(fileIt.hasNext()) {
            	Bundle imageBundle = new Bundle();
                final String filePath = fileIt.next();
                imageBundle.putString(OSNativeFuncs.JSON_KEY_WEB_PATH, filePath);
                imageBundle.putString(OSNativeFuncs.JSON_KEY_WEB_NAME, new File(filePath).getName());
                images.add(imageBundle);
                
                if (filePath.endsWith(".pdf")) {
               	}
            }
			// The list is stored as a Serializable ArrayList of Bundles; with no files the image
			// key is left out.
			bundle.putSerializable(OSNativeFuncs.JSON_KEY_WEB_IMAGE, images);
		}
		bundle.putString(OSNativeFuncs.JSON_KEY_WEB_TITLE, mPageTitle);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * ALL表示PDF出力ファイル名 取得処理
	 */
	private String getCaptureFilename(String pageTitle) {
		// "capture" is used when there is no title or when cleaning removes every character.
		String filename = "capture";
		if (pageTitle != null) {
			String changedName = changeToValidName(pageTitle);
			if (changedName.length() > 0) {
				filename = changedName;
			}
		}
		return filename;
	}

	/**
	 * スクリーンショットの保存先パス文字列を置き換える
	 */
	private String changeToValidName(String filename) {
		// OSファイル名として使用出来ない文字列を置換する
		String[] replaceTargets = {" ", "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n", "\r"};
		// Matches are removed, not replaced: "My Page: 1/2" becomes "MyPage12".
		for (int index = 0; index < replaceTargets.length; index++) {
			filename = filename.replace(replaceTargets[index], "");
		}
		return filename;
	}
	
	/**
	 * Readies the visible CaptureWebView for a whole-page capture and, when it does so, posts the
	 * capture message itself once the view is ready. The return value tells startCapture whether
	 * it still has to post.
	 */
	private boolean startCaptureViewIfNeeded(final Handler sendHandler, final int messageWhat) {
		CaptureWebView captureView = (CaptureWebView)mWebviewForCapture;
		boolean result = false;
		if (captureView == null) {
			return false;
		}
		float scale = captureView.getScale();

		CaptureWebView wv = (CaptureWebView)mWebview;
		if (wv == null) {
			return false;
		}
		
		// Desktop mode captures at scale 1.0; otherwise the default scale is taken from the
		// capture WebView and the view's current scale is set again.
		if (mDesktopSite) {
			wv.setScaleDefault(1.0f);
			wv.setScale(1.0f);
		} else {
			wv.setScaleDefault(scale);
			wv.setScale(wv.getScale());
		}

		// キャプチャ用ビットマップを事前に取得し、準備完了後にキャプチャを開始する
		if (wv.canUseCaptureBitmap() == false) {
			// When the prepared bitmap cannot be used, the message posted is the visible-area
			// option, whatever messageWhat was.
			sendHandler.sendMessageDelayed(sendHandler.obtainMessage(CAPTURE_OPTION_PART), 100);
			result = true;
		} else {
			// The result is captureBitmap's own return value; if it is false, startCapture posts
			// the message itself.
			result = wv.captureBitmap(new CaptureWebView.CaptureWebViewListener() {
				@Override
				public void onReadyCaptureWebView(CaptureWebView webview) {
					sendHandler.sendMessageDelayed(sendHandler.obtainMessage(messageWhat), 100);
				}
			});
		}
		return result;
	}
	
	/**
	 * スクリーンショットの保存先を削除する
	 */
	private boolean deleteDirectory(String directoryPath)
    {
        // Deletes the files directly inside the directory and then the directory; entries are not
        // deleted recursively. It returns true once the listing succeeded and the deletes were
        // issued.
        boolean result = false;
        if(!TextUtils.isEmpty(directoryPath)) {
        File dir = new File(directoryPath);
        if(!dir.isDirectory() || !dir.exists()) {
            return false;
        }

        // list() gives null when the directory cannot be read, and then nothing is deleted and
        // false is returned.
        String[] fileList = dir.list();
        if(fileList != null) {
            //ファイル削除
            final int fileNum = fileList.length;
            for(int index = 0; index < fileNum; index++){
                String fileInfo = directoryPath + "/" + fileList[index];
                File tmpFile = new File(fileInfo);
                tmpFile.delete();
            }

            //ディレクトリ削除
            dir.delete();
            result = true;
        }
        }
        return result;
    }
 
	
	/**
	 * WebViewに画像読み込み・javaScript・プラグインを有効化する設定
	 */
	private void setWebSetting(WebSettings settings) {
		// Both WebViews get the same settings: images load automatically and JavaScript is on.
		settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        
        //プラグインの有効化
        settings.setPluginState(WebSettings.PluginState.ON);
	}

	/**
	 * Runs on the main looper and turns a capture message into work; mResultCall receives the
	 * finished file list.
	 */
	private class CaptureHandler extends Handler {
        PrintRangeSettingListener mResultCall;
		CaptureHandler(Looper looper, PrintRangeSettingListener resultCall){
			super(looper);
			mResultCall = resultCall;	
		}
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the capture option chosen in startCapture or startCaptureViewIfNeeded.
			final Integer what = msg.what;
			// Fit-to-one-page is produced as a PDF through KMPdfView, not as JPEG slices. Both
			// callbacks dismiss the progress spinner first; a cancel request overrides the outcome.
			if (what == CAPTURE_OPTION_ALL_FIT_ONE_PAGE) {
				File capturePath = new File(mCapturePath);
				String pdfFileName = getCaptureFilename(mPageTitle) + ".pdf";
				KMPdfView.createWebPrintJob(PrintRangeSettingActivity.this, mWebview, capturePath, pdfFileName, 
						mPaperSizeDef, new KMPdfView.Callback() {
							@Override
							public void success(String resultFilePath) {
						        if(mProgress != null) {
						               mProgress.dismiss();
						               mProgress = null;
						        }
								if(isProgressCancelling() == true) {
									mCancelProgress.dismiss();
									mCancelProgress = null;
									mAlertDialog = createDialog(mContext, mResourceStrCanceledMsg, null);
									mAlertDialog.show();
									return;
								}
								mList.add(resultFilePath);
								mResultCall.callCaptureScreen(mList);
							}
							@Override
							public void failure() {
						        if(mProgress != null) {
						               mProgress.dismiss();
						               mProgress = null;
						        }
								if(isProgressCancelling() == true) {
									mCancelProgress.dismiss();
									mCancelProgress = null;
									mAlertDialog = createDialog(mContext, mResourceStrCanceledMsg, null);
									mAlertDialog.show();
									return;
								}
				                mAlertDialog = createDialog(mContext, mResourceStrErrMsg, null);
				                mAlertDialog.show();
							}
						});
			}
			else {
			// A new single-thread executor for each capture, so capture work stays off the UI
			// thread.
			ExecutorService service = Executors.newSingleThreadExecutor();
			final Handler mainHandler = new Handler(Looper.getMainLooper());
            service.execute(new Runnable() {
				@Override
				public void run() {
					// Base path without an extension; the all-pages slices add an index and .jpeg,
					// and the visible-area capture adds .jpeg.
					String screenShotPath = mCapturePath + File.separator + getCaptureFilename(mPageTitle);
		            boolean captureSucceeded = true;
		            int result = -1;
					// mList is filled on this worker thread and only read again in the runnable
					// posted to the main thread.
					if ((what == CAPTURE_OPTION_ALL) || (what == CAPTURE_OPTION_ALL_FIT_ONE_PAGE)) {
						boolean isDisplayFit = (what == CAPTURE_OPTION_ALL_FIT_ONE_PAGE) ? true : false;
						result = captureScreenAll(screenShotPath, isDisplayFit, mList);
						if (result != 0) {
							captureSucceeded = false;
						}
					} 
					else if (what == CAPTURE_OPTION_PART) {
						// The path is added even when the capture fails; it is reported only on
						// success.
						captureSucceeded = captureScreenPart(screenShotPath + EXTENSION_JPEG);
						mList.add(screenShotPath + EXTENSION_JPEG);
					}
		            final boolean finalCaptureSucceeded = captureSucceeded;
		            final int finalResult = result;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
				            // Dialogs and the result must be handled on the UI thread, so the
				            // outcome is posted back there; the prepared bitmap is released first
				            // whatever the outcome.
				            releaseCaptureBitmap();
				            if(mProgress != null) {
				                mProgress.dismiss();
				                mProgress = null;
				            }
							// A pending cancel wins over the outcome: files that were written are
							// not returned, and the activity stays open with a cancelled message.
							if(isProgressCancelling() == true) {
					            mCancelProgress.dismiss();
					            mCancelProgress = null;
			                    mAlertDialog = createDialog(mContext, mResourceStrCanceledMsg, null);
			                    mAlertDialog.show();
			                    return;
							}
				            if ((what == CAPTURE_OPTION_ALL) || (what == CAPTURE_OPTION_ALL_FIT_ONE_PAGE)) {
					            if (finalCaptureSucceeded == false) {
						            String errMsg = mResourceStrErrMsg;
						            if (finalResult == CAPTURE_SCREEN_RESULT_PAGE_OVER) {
						            	errMsg = mResourceStrOnePageOverMsg;
						            }
					                mAlertDialog = createDialog(mContext, errMsg, null);
					                mAlertDialog.show();
					            } else {
									mResultCall.callCaptureScreen(mList);
					            }
							}
							else if (what == CAPTURE_OPTION_PART) {
					            if (finalCaptureSucceeded == false) {
					                mAlertDialog = createDialog(mContext, mResourceStrErrMsg, null);
					                mAlertDialog.show();
					            } else {
									mResultCall.callCaptureScreen(mList);
					            }
							}
						}
					});
				}
			});
			// shutdown lets the queued task finish and then ends the thread.
			service.shutdown();
			}
		}
		
		/**
		 * Posts the capture message after 100 ms only when asked; otherwise another path has
		 * already arranged it.
		 */
		void start(int what, boolean isRequestScreenShot) {
			if (isRequestScreenShot) {
				mCaptureHandler.sendMessageDelayed(mCaptureHandler.obtainMessage(what), 100);
			}
		}
		
		boolean isFinish() {
			// True when no progress spinner is showing, which tells onKeyDown that back may
			// cancel.
			return ((mProgress == null) || (!mProgress.isShowing()));
		}
	}
	
	/**
	 * Builds a message dialog with one button labelled with the error OK text; a null message
	 * shows as empty, and a null context gives null.
	 */
	private  Dialog createDialog(Context context,String message, final DialogInterface.OnClickListener listener) {
        
        Dialog dialog =null;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setMessage(message != null ? message: "")
            .setIcon(null)
            .setPositiveButton(mResourceStrErrOKButton, listener);

            dialog = builder.create();
            
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing with back calls the listener as a negative click; with the null
                    // listeners used here, closing the dialog only returns to the page so the user
                    // can capture again.
                    if (listener != null)
                    	listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        return dialog;
    }
	
	boolean isProgressCancelling() {
		// True while the cancel spinner is showing. The slice loop and the result handlers
		// check it.
		return ((mCancelProgress != null) && (mCancelProgress.isShowing()));
	}
	
	/**
	 * Bitmapの精製可否チェック
	 * @param displayWidth 幅
	 * @param displayHeight 高さ
	 * @return 精製可否
	 */
	private boolean checkBitmapSize(int displayWidth,int displayHeight) {
		// Estimates the bitmap's size at 2 bytes per pixel: 1080 × 1920 gives 4,147,200 bytes and
		// passes, while 2000 × 3000 gives 12,000,000 and is refused.
		int bitmapSize = displayWidth * displayHeight * BITMAP_DEPTH;
		if (bitmapSize <= BITMAP_MAX_SIZE) {
			return true;
		}
		return false;
	}

}
