package com.dalvolor.stubs;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * STAND-IN for the framework's text bounds (Paint.getTextBounds), which Robolectric leaves empty:
 * a shadow that extends Robolectric's ShadowPaint, registered for every run in
 * robolectric.properties. The bounds are as wide as Robolectric's measureText measures the text,
 * and one text size high above the baseline.
 */
@Implements(Paint.class)
public class TextBoundsStandIn extends ShadowPaint {

    @RealObject
    private Paint paint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        // Real bounds also reach below the baseline for descenders; here the bottom is always 0.
        bounds.set(0, -Math.round(paint.getTextSize()), (int) Math.ceil(paint.measureText(text, start, end)), 0);
    }
}
