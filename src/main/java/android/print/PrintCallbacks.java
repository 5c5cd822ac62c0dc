package android.print;

/**
 * The print adapter's result callbacks have constructors hidden from apps; these open subclasses,
 * in the callbacks' own package, let KMPdfView receive the layout and write results.
 */
public final class PrintCallbacks {

	/**
	 * No instances; the class only groups the two callback types.
	 */
	private PrintCallbacks() {
	}

	/**
	 * Abstract, so each caller supplies the finished, failed and cancelled handlers it needs.
	 */
	public abstract static class Layout extends PrintDocumentAdapter.LayoutResultCallback {
	}

	public abstract static class Write extends PrintDocumentAdapter.WriteResultCallback {
	}
}
