package com.dalvolor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * STAND-IN for the web engine behind android.webkit.WebView, which Robolectric lacks: a shadow
 * that extends Robolectric's ShadowWebView (its getters stay), registered for every run in
 * robolectric.properties. It lays out no content and runs no script: the view takes its frame as
 * a plain View does, a page load (not a javascript: URL) reports started and finished to the
 * WebViewClient, the scale is the display density, a page is one view tall, and the print adapter
 * writes one page (through PdfDocument) of the media size it is given, with the page's URL as its
 * text.
 */
@Implements(WebView.class)
public class WebEngineStandIn extends ShadowWebView {

    @RealObject
    private WebView view;

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            performNoPageLoadClientCallbacks();
        } else {
            performSuccessfulPageLoadClientCallbacks();
        }
        super.loadUrl(url, headers);
    }

    @Implementation
    protected float getScale() {
        return view.getResources().getDisplayMetrics().density;
    }

    @Implementation
    protected int getContentHeight() {
        // The framework measures the laid-out content; here the height is always one view,
        // whatever was loaded.
        return (int) (view.getHeight() / getScale());
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String name) {
        final String url = getLastLoadedUrl();
        return new PrintDocumentAdapter() {
            private PrintAttributes.MediaSize size;

            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                    LayoutResultCallback callback, Bundle extras) {
                size = attributes.getMediaSize();
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor output, CancellationSignal signal,
                    WriteResultCallback callback) {
                // Ignores the requested page ranges and the cancellation signal, and always writes
                // one page.
                PdfDocument document = new PdfDocument();
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                        Math.round(size.getWidthMils() * 0.072f), Math.round(size.getHeightMils() * 0.072f), 1).create());
                Paint paint = new Paint();
                paint.setTextSize(12);
                page.getCanvas().drawText(url, 36, 48, paint);
                document.finishPage(page);
                try (FileOutputStream out = new FileOutputStream(output.getFileDescriptor())) {
                    document.writeTo(out);
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    document.close();
                }
                callback.onWriteFinished(pages);
            }
        };
    }
}
