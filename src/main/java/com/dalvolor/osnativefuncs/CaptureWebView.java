/*
 * Renders this WebView into an off-screen RGB_565 bitmap and reports completion through a one-shot
 * listener. captureBitmap sizes the bitmap from the values given to setScale and setScaleDefault,
 * then draws the view onto a canvas over that bitmap. onDraw recognises that canvas, clears the
 * pending capture state, marks the bitmap ready and calls the listener. getBitmap returns the
 * bitmap only after that point, and releaseBitmap recycles it. Touch events are shifted before
 * dispatch, and other actions are dropped.
 */
package com.dalvolor.osnativefuncs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CaptureWebView extends WebView {
	private static final String TAG = "CaptureWebView";
	private boolean mDrawFlg = false;

	private Bitmap mCaptureBitmap = null;
	private Canvas mCaptureCanvas = null;

	private float mScale = 0f;
	private float mScaleDefault = 0f;

	private CaptureWebViewListener mListener = null;
	
	public interface CaptureWebViewListener {
		void onReadyCaptureWebView(CaptureWebView view);
	}

	public CaptureWebView(Context context) {
		super(context);
	}

	public CaptureWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CaptureWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Ordinary screen draws use other canvases and skip this block; only the pass started by
		// captureBitmap fires the listener.
		if (mCaptureCanvas != null && mCaptureCanvas.equals(canvas)) {
			if (mListener != null) {
				// Listener and canvas are cleared before the callback, so each capture notifies
				// once even if the callback triggers another draw.
				CaptureWebViewListener listener = mListener;
				mListener = null;
				mCaptureCanvas = null;
				mDrawFlg = true;
				listener.onReadyCaptureWebView(this);
			}
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		int eventAction = e.getAction();
		switch(eventAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// Example: with a 100x200 view, a touch at (10,20) becomes (-91,-181).
			e.setLocation(e.getX() - getWidth() - 1.f, e.getY() - getHeight() - 1.f);
			break;
		default:
			return false;
		}
		return super.dispatchTouchEvent(e);
	}

	public void releaseBitmap() {
		if (mCaptureBitmap != null) {
			mCaptureBitmap.recycle();
			mCaptureBitmap = null;
		}
	}
	
	public Bitmap getBitmap() {
		// Null from the start of captureBitmap until onDraw has drawn the capture canvas.
		return mDrawFlg ? mCaptureBitmap : null;
	}
	
	private int getCaptureBitmapWidth() {
		// Example: mScale 2, mScaleDefault 1, width 300 gives 600. Both scales start at 0, so 0/0
		// is NaN and the cast yields 0.
		float scale = mScale / mScaleDefault;
		return (int)(this.getWidth() * scale);
	}
	
	private int getCaptureBitmapHeight() {
		// Example: content height 1000 at scale 1.5 gives 1500.
		return (int)(getContentHeight() * mScale);
	}

	private Bitmap createBitmap(int width, int height) {
		Bitmap bitmap = null;
		// Non-positive sizes and OutOfMemoryError both give null.
		if (0 < height && 0 < width) {
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	// Bitmapが取得できるか判定
	public boolean canUseCaptureBitmap() {
		boolean result = false;
		// Trial allocation at the current size, freed at once; it cannot guarantee memory for a
		// later capture.
		Bitmap bitmap = createBitmap(getCaptureBitmapWidth(), getCaptureBitmapHeight());
		if(bitmap != null) {
			result = true;
			bitmap.recycle();
		}
		return result;
	}

	public void setScaleDefault(float scale) {
		mScaleDefault = scale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public boolean captureBitmap(CaptureWebViewListener listener) {
		if (listener == null) {
			return false;
		}

		int width = getCaptureBitmapWidth();
		int height = getCaptureBitmapHeight();

		// Width is checked only inside createBitmap.
		if (0 < height) {
			// Resetting the flag and recycling first means getBitmap returns null during the
			// capture and after a failed allocation.
			mDrawFlg = false;
			releaseBitmap();
			mCaptureBitmap = createBitmap(width, height);
			if (mCaptureBitmap != null) {
				mListener = listener;
				mCaptureCanvas = new Canvas(mCaptureBitmap);
				// draw runs onDraw with this canvas, which is where the listener is called.
				this.draw(mCaptureCanvas);
				return true;
			}
		}
		
		return false;
	}
}
