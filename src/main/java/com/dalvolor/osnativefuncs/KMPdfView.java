package com.dalvolor.osnativefuncs;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintCallbacks;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a WebView shows as a PDF file through the WebView's print adapter: a layout on the
 * default paper, then every page written to dir/fileName. failure() is called when the WebView
 * gives no adapter, the file can't be opened, or the layout or the write does not finish.
 */
public class KMPdfView {

	public interface Callback {
		void success(String path);
		void failure();
	}

	/**
	 * paperSizeDef is the caption's "isA4_default_paperSize_setting": "1" or "true" gives A4,
	 * anything else Letter.
	 */
	public static void createWebPrintJob(Activity activity, WebView webView, final File dir, String fileName,
			String paperSizeDef, final Callback callback) {
		// fileName also serves as the document name passed to the adapter.
		final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(fileName);
		if (adapter == null) {
			callback.failure();
			return;
		}
		// parseBoolean ignores case, so "TRUE" also gives A4; null gives Letter.
		boolean isA4 = "1".equals(paperSizeDef) || Boolean.parseBoolean(paperSizeDef);
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(isA4 ? PrintAttributes.MediaSize.ISO_A4 : PrintAttributes.MediaSize.NA_LETTER)
				.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		final File file = new File(dir, fileName);
		// One signal is shared by layout and write; nothing here cancels it.
		final CancellationSignal signal = new CancellationSignal();
		// onStart opens the adapter's session; finish() calls onFinish on every outcome, so each
		// start is matched.
		adapter.onStart();
		// Null old attributes mark this as the first layout.
		adapter.onLayout(null, attributes, signal, new PrintCallbacks.Layout() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				final ParcelFileDescriptor output;
				try {
					// The mkdirs result is ignored; a folder that can't be made shows up as the
					// IOException from open.
					dir.mkdirs();
					// TRUNCATE keeps no tail of an older, longer file at this path.
					output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
							| ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
				} catch (IOException e) {
					finish(adapter, null, null, callback);
					return;
				}
				adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, output, signal, new PrintCallbacks.Write() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						finish(adapter, output, file.getAbsolutePath(), callback);
					}

					@Override
					public void onWriteFailed(CharSequence error) {
						finish(adapter, output, null, callback);
					}

					@Override
					public void onWriteCancelled() {
						finish(adapter, output, null, callback);
					}
				});
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				finish(adapter, null, null, callback);
			}

			@Override
			public void onLayoutCancelled() {
				finish(adapter, null, null, callback);
			}
		}, new Bundle());
	}

	/**
	 * Closes the file, ends the adapter's print session and reports the path, or failure when
	 * path is null.
	 */
	private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor output, String path, Callback callback) {
		// Null when the layout ended before the file was opened.
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The session ends before the callback runs, whatever the callback then does.
		adapter.onFinish();
		if (path != null) {
			callback.success(path);
		} else {
			callback.failure();
		}
	}
}
