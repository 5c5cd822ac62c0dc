/*
 * Drives the OS functions plugin of a running MainActivity under Robolectric the way the JS side
 * does, and checks its answers, the intents it starts and the files it writes. Each test calls
 * start before using the plugin; start builds a new activity from a launch intent and runs
 * initialize, and the fields main and os then point at that activity and its plugin until the next
 * start. Actions that answer at once are read through answer. Actions that open another screen go
 * through pending: the test plays that screen's part with shadowOf(main), hands its result back
 * with receiveResult, and only then reads the callback. Web captures also build the capture screen
 * from the intent the plugin asked for and relay that screen's result the same way.
 */
package com.dalvolor.osnativefuncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;
import com.dalvolor.mobileprint.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OSNativeFuncsProxyTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Replaced on every start call; read(Uri) resolves content through this activity's resolver,
     * so it always reads with the latest activity.
     */
    private MainActivity main;
    private CordovaPlugin os;

    /** Starts the app as Android does for the intent (null: a plain start), and initializes the plugin. */
    private void start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the plugin is looked
        // up.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        os = Plugins.get(main, "OSNativeFuncs");
        // Every test needs initialize to answer errorCode 0 before any other action, so a failure
        // shows up here rather than in a later assert.
        assertEquals(0, answer("initialize").getInt("errorCode"));
    }

    private JSONObject answer(String action, Object... args) throws Exception {
        // These actions answer with a JSON object as text; it is parsed so tests can read fields
        // such as errorCode.
        return new JSONObject(Plugins.call(os, action, args));
    }

    /** Calls an action whose answer comes with the started activity's result. */
    private Plugins.Callback pending(String action, JSONObject param) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        // The param goes as its JSON text, the only element of the argument array; execute must
        // return true, the Cordova sign that the action name was taken.
        assertTrue(os.execute(action, new JSONArray().put(param.toString()), callback));
        // Returned unread: the answer comes only after the test hands back the started screen's
        // result.
        return callback;
    }

    private File file(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        // Creates missing parent folders, so a path such as scans/sub/b.txt can be written into a
        // folder that does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private String read(Uri uri) throws Exception {
        // Going through the content resolver lets this read both file URIs and the URIs the app's
        // content providers hand out.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void startModeFollowsTheLaunchIntent() throws Exception {
        // A launcher start gives mode Normal.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("Normal", answer("getAppStartMode").getString("mode"));

        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(dir.getRoot(), "report.pdf", "%PDF")));
        // Copies EXTRA_STREAM into the intent's ClipData, as Android does when it starts an
        // activity with a send intent, so the file is present both ways.
        send.migrateExtraStreamToClipData();
        start(send);
        assertEquals("Print", answer("getAppStartMode").getString("mode"));

        // A shared plain-text URL gives mode Web, and the answer echoes the URL.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/page.html"));
        JSONObject web = answer("getAppStartMode");
        assertEquals("Web", web.getString("mode"));
        assertEquals("http://127.0.0.1/page.html", web.getString("url"));
        // Styled text is shared as a CharSequence, not a String.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new SpannableString("http://127.0.0.1/b.html")));
        assertEquals("http://127.0.0.1/b.html", answer("getAppStartMode").getString("url"));

        start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"));
        // The calling activity is set only after the activity is running, so Scan's appname must
        // be read when getAppStartMode runs, not at launch.
        shadowOf(main).setCallingActivity(new ComponentName("com.example.notes", "com.example.notes.Editor"));
        JSONObject scan = answer("getAppStartMode");
        assertEquals("Scan", scan.getString("mode"));
        assertEquals("com.example.notes.Editor", scan.getString("appname"));
    }

    @Test
    public void sharedFilesAreCopiedToDest() throws Exception {
        File shared = dir.newFolder("shared");
        // A share of two files, listed in ClipData in the order report.pdf, photo.jpg.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        send.setClipData(new ClipData("files", new String[] {"*/*"},
                new ClipData.Item(Uri.fromFile(file(shared, "report.pdf", "%PDF report")))));
        send.getClipData().addItem(new ClipData.Item(Uri.fromFile(file(shared, "photo.jpg", "jpeg bytes"))));
        start(send);

        // dest does not exist yet; the plugin has to create it before copying.
        File dest = new File(dir.getRoot(), "dest");
        JSONObject result = answer("getSharedContents", new JSONObject().put("dest", dest.getPath()).toString());
        assertEquals(0, result.getInt("errorCode"));
        JSONArray contents = result.getJSONArray("SharedContents");
        assertEquals(2, contents.length());
        assertEquals("report.pdf", contents.getJSONObject(0).getString("name"));
        // Copies are named by their index in the share plus the source extension, while the answer
        // keeps the original name: item 0, report.pdf, is written as dest/0.pdf.
        assertEquals(new File(dest, "0.pdf").getPath(), contents.getJSONObject(0).getString("path"));
        assertEquals("%PDF report", read(new File(dest, "0.pdf")));
        assertEquals("jpeg bytes", read(new File(contents.getJSONObject(1).getString("path"))));

        // An empty dest is refused with errorCode -1.
        assertEquals(-1, answer("getSharedContents", "{\"dest\":\"\"}").getInt("errorCode"));
    }

    @Test
    public void filesGoToOtherAppsAsContentUris() throws Exception {
        // GET_CONTENT is a request for a result, so setRequestResult below has a caller to answer.
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"));
        // The file lies in the app's external files folder, where both content providers used
        // below can serve it.
        File temp = new File(main.getExternalFilesDir(null), "temp");
        // Contents carries a path array, the form that all three actions below take.
        JSONObject contents = new JSONObject().put("path", new JSONArray().put(file(temp, "scan.pdf", "%PDF scan").getPath()));

        Plugins.Callback save = pending("saveContents", new JSONObject().put("Contents", contents));
        // getNextStartedActivityForResult takes the oldest recorded request off the list, so each
        // call below gets the next screen the plugin started.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Other apps get a content URI of the sharing provider, never the file path itself.
        assertEquals("com.dalvolor.mobileprint.sharing.provider", uri.getAuthority());
        assertEquals("%PDF scan", read(uri));
        // The save answer is read only after the send screen's RESULT_OK is delivered.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
        assertEquals(0, new JSONObject(save.message(1)).getInt("errorCode"));

        Plugins.Callback preview = pending("previewContent", new JSONObject().put("Contents", contents));
        Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Preview uses the same content URI that save produced for this file.
        assertEquals(uri, view.getData());
        shadowOf(main).receiveResult(view, Activity.RESULT_OK, null);
        assertEquals(0, new JSONObject(preview.message(1)).getInt("errorCode"));

        // setRequestResult answers the app that asked for content with RESULT_OK and the file's
        // URI, and then finishes the activity.
        assertEquals(0, answer("setRequestResult", new JSONObject().put("Result", contents).toString()).getInt("errorCode"));
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri answered = shadowOf(main).getResultIntent().getData();
        // This answer uses the file provider's authority, unlike the sharing provider used for
        // send and view.
        assertEquals("com.dalvolor.mobileprint.fileprovider", answered.getAuthority());
        assertEquals("%PDF scan", read(answered));
        assertTrue(main.isFinishing());

        // A result without a path goes back without data.
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"));
        // An empty path array still answers errorCode 0.
        assertEquals(0, answer("setRequestResult", "{\"Result\":{\"path\":[]}}").getInt("errorCode"));
        assertEquals(null, shadowOf(main).getResultIntent().getData());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickedFilesAreCopiedAndListed() throws Exception {
        start(null);
        File dest = new File(dir.getRoot(), "dest");
        // dest is missing; picked files are copied into it and listed with a name and a path.
        Plugins.Callback print = pending("selectPrintContents", new JSONObject().put("dest", dest.getPath()));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker allows several files, so the result below carries them in ClipData rather
        // than as one data URI.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(new ClipData("files", new String[] {"*/*"},
                new ClipData.Item(Uri.fromFile(file(dir.getRoot(), "a.pdf", "first")))));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(file(dir.getRoot(), "b.txt", "second"))));
        // Two files are picked in order, and the list keeps that order, so index 1 is b.txt.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        JSONArray list = new JSONObject(print.message(1)).getJSONArray("PrintContents");
        assertEquals(2, list.length());
        assertEquals("b.txt", list.getJSONObject(1).getString("name"));
        assertEquals("second", read(new File(list.getJSONObject(1).getString("path"))));

        // The photo picker asks only for images.
        Plugins.Callback photo = pending("selectPhotoContents", new JSONObject().put("dest", dest.getPath()));
        Intent photoPicker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("image/*", photoPicker.getType());
        // Cancelling the picker answers errorCode -2 rather than an empty list.
        shadowOf(main).receiveResult(photoPicker, Activity.RESULT_CANCELED, null);
        assertEquals(-2, new JSONObject(photo.message(1)).getInt("errorCode"));
    }

    /**
     * Starts the capture screen as Android would for the plugin's request; as on Android 14, the
     * receivers it registers must say whether other apps may send to them.
     */
    private PrintRangeSettingActivity captureScreen(Intent request) {
        // Makes Robolectric throw if the screen registers a receiver without an exported or
        // not-exported flag while it is built.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            return Robolectric.buildActivity(PrintRangeSettingActivity.class, request).setup().get();
        } finally {
            // Cleared in finally, so later activities in the same run are not checked this way.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    private static void waitForFinish(Activity activity) throws Exception {
        // Polls for up to 20 seconds: each round advances the main looper by 20 ms of fake time
        // and sleeps 5 ms of real time, so work on other threads can post back to the main thread.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Fails if the activity has still not finished when the deadline passes.
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the capture screen for previewWebPage's request, takes the option at that place of the
     * spinner (all pages, one page, visible part), starts the capture as JS does, and returns the
     * images that JS gets.
     */
    private JSONArray capture(JSONObject param, int option) throws Exception {
        Plugins.Callback preview = pending("previewWebPage", param);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PrintRangeSettingActivity screen = captureScreen(request);
        ((Spinner) screen.findViewById(R.id.target_spinner)).setSelection(option);
        // Runs the main-thread tasks the selection queued before the capture is started.
        shadowOf(Looper.getMainLooper()).idle();
        // The capture is started through the main activity's plugin, not through the screen; it
        // answers errorCode 0 at once, and the images arrive later with the screen's result.
        assertEquals(0, answer("getWebCaptureImage").getInt("errorCode"));
        waitForFinish(screen);
        // Relays the screen's result code and intent to main, as Android would return them to the
        // plugin that started the screen.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Images are nested under CaptureImage.images.contents, each with a name and a path.
        return new JSONObject(preview.message(1)).getJSONObject("CaptureImage").getJSONObject("images").getJSONArray("contents");
    }

    @Test
    public void webPageIsCapturedIntoTheCapturePath() throws Exception {
        start(null);
        File capture = dir.newFolder("capture");
        // Caption keys set the screen's texts; the three labels name the spinner's options.
        JSONObject caption = new JSONObject().put("title", "Print a web page").put("ok_button", "Capture")
                .put("all_pages_label", "All").put("one_page_label", "One page").put("display_label", "Visible part");
        JSONObject param = new JSONObject().put("dest", capture.getPath()).put("url", "http://127.0.0.1/page.html")
                .put("caption", caption);
        Plugins.Callback preview = pending("previewWebPage", param);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The request names the capture screen in this app by class.
        assertEquals(PrintRangeSettingActivity.class.getName(), request.getComponent().getClassName());
        PrintRangeSettingActivity screen = captureScreen(request);
        assertEquals("Print a web page", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Capture", ((Button) screen.findViewById(R.id.webpage_button)).getText().toString());
        assertEquals("http://127.0.0.1/page.html", shadowOf(screen.mWebview).getLastLoadedUrl());
        // Only ACTION_DOWN is sent, and the screen closes on that press alone, with no click.
        screen.findViewById(R.id.btn_home).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Leaving through home answers errorCode 2 to the previewWebPage caller.
        assertEquals(2, new JSONObject(preview.message(1)).getInt("errorCode"));

        // The whole page as JPEG slices, named by the page title and the slice's number.
        JSONArray slices = capture(param, 0);
        for (int i = 0; i < slices.length(); i++) {
            JSONObject slice = slices.getJSONObject(i);
            assertEquals("http127.0.0.1page.html" + i + ".jpeg", slice.getString("name"));
            assertEquals(new File(capture, slice.getString("name")).getPath(), slice.getString("path"));
            assertJpeg(new File(slice.getString("path")));
        }
        // Checked after the loop, which would pass trivially on an empty array.
        assertTrue(slices.length() > 0);

        // Fit to one sheet: a one-page PDF from the page's print adapter, on the caption's paper.
        for (String a4 : new String[] {"1", "0"}) {
            // caption is part of param, so setting the flag here changes the caption of the next
            // request.
            caption.put("isA4_default_paperSize_setting", a4);
            JSONArray pdf = capture(param, 1);
            assertEquals(1, pdf.length());
            assertEquals("http127.0.0.1page.html.pdf", pdf.getJSONObject(0).getString("name"));
            try (PDDocument document = Loader.loadPDF(new File(pdf.getJSONObject(0).getString("path")))) {
                assertEquals(1, document.getNumberOfPages());
                PDRectangle paper = document.getPage(0).getMediaBox();
                // A flag of "1" gives A4, 595x842 points after rounding; "0" gives 612x792.
                assertEquals(a4.equals("1") ? "595x842" : "612x792", Math.round(paper.getWidth()) + "x" + Math.round(paper.getHeight()));
                // The URL must be found as extractable text in the PDF.
                assertTrue(new PDFTextStripper().getText(document).contains("http://127.0.0.1/page.html"));
            }
        }

        JSONArray visible = capture(param, 2);
        assertEquals(1, visible.length());
        // The visible part is one JPEG whose name has no index.
        assertEquals("http127.0.0.1page.html.jpeg", visible.getJSONObject(0).getString("name"));
        assertJpeg(new File(visible.getJSONObject(0).getString("path")));
    }

    /**
     * Cancel, pressed on the spinner before the capture runs, ends with the cancelled message and no
     * result, whatever the option; the next capture answers only its own image.
     */
    @Test
    public void aCancelledCaptureLeavesNothingBehind() throws Exception {
        start(null);
        JSONObject param = new JSONObject().put("dest", dir.newFolder("capture").getPath())
                .put("url", "http://127.0.0.1/page.html").put("caption", new JSONObject().put("msg_cancelled", "Stopped"));
        Plugins.Callback preview = pending("previewWebPage", param);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PrintRangeSettingActivity screen = captureScreen(request);
        // Options 1 and 2 are cancelled in turn on the same screen, which stays open between
        // rounds.
        for (int option : new int[] {1, 2}) {
            ((Spinner) screen.findViewById(R.id.target_spinner)).setSelection(option);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, answer("getWebCaptureImage").getInt("errorCode"));
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            long end = System.currentTimeMillis() + 20000;
            // Waits, for at most 20 seconds, until the screen finishes or the latest dialog is no
            // longer the progress dialog.
            while (!screen.isFinishing() && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // A cancel must not close the screen; it shows an alert with the cancelled text
            // instead.
            assertFalse(screen.isFinishing());
            assertEquals("Stopped", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            // No progress dialog from any round may still be showing.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof ProgressDialog && shown.isShowing());
            }
        }
        // The spinner is still at option 2, the visible part, so exactly one image proves that the
        // cancelled rounds left no images in the answer.
        assertEquals(0, answer("getWebCaptureImage").getInt("errorCode"));
        waitForFinish(screen);
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, new JSONObject(preview.message(1)).getJSONObject("CaptureImage").getJSONObject("images")
                .getJSONArray("contents").length());
    }

    private static void assertJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Checks only the two bytes that every JPEG file begins with, not the whole image.
        assertTrue(bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
    }

    /** The fixed place where the app's earlier version kept its data. */
    private static final File LEGACY = new File(ReflectionHelpers.<String>getStaticField(OSNativeFuncsProxy.class, "PATH"));

    @Test
    public void legacyDataIsImportedBesideWhatIsThere() throws Exception {
        start(null);
        File dest = dir.newFolder("data");
        // importDataTo takes a file URI of the target folder, ending in a slash.
        String to = "file://" + dest.getPath() + "/";
        // With no legacy folder, the check answers "false" and import answers "0".
        assertEquals("false", Plugins.call(os, "isExistSharedFolder"));
        assertEquals("0", Plugins.call(os, "importDataTo", to));
        // mkdir returns true only if /storage did not exist, so the flag records whether the test
        // made it and cleanup removes no more than the test added.
        boolean madeStorage = new File("/storage").mkdir();
        try {
            // Three clash cases: a folder scans and a file notes.txt already exist in dest, and
            // a:b.pdf has a ':' in its name.
            file(LEGACY, "scans/sub/b.txt", "inner");
            file(LEGACY, "notes.txt", "legacy notes");
            file(LEGACY, "a:b.pdf", "special");
            file(dest, "notes.txt", "mine");
            new File(dest, "scans").mkdir();
            assertEquals("true", Plugins.call(os, "isExistSharedFolder"));
            // With legacy data present, import answers "1".
            assertEquals("1", Plugins.call(os, "importDataTo", to));
        } finally {
            // Runs even if import throws: removes /storage if the test created it, otherwise only
            // the legacy folder.
            deleteTree(madeStorage ? new File("/storage") : LEGACY);
        }
        // A clashing folder is imported beside the existing one as scans(1), with its whole
        // subtree.
        assertEquals("inner", read(new File(dest, "scans(1)/sub/b.txt")));
        // notes.txt clashes, so the legacy copy becomes notes(1).txt, and the existing file keeps
        // its own text.
        assertEquals("legacy notes", read(new File(dest, "notes(1).txt")));
        assertEquals("mine", read(new File(dest, "notes.txt")));
        // A ':' in a name becomes '_'.
        assertEquals("special", read(new File(dest, "a_b.pdf")));

        // finishApplication finishes the main activity.
        assertEquals(0, answer("finishApplication").getInt("errorCode"));
        assertTrue(main.isFinishing());
    }

    private static void deleteTree(File file) {
        // listFiles is null for a plain file or a missing path, so the recursion stops there and
        // only delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
