/*
 * Drives the "GoogleDrive" Cordova plugin of a Robolectric-launched MainActivity through
 * execute(), the way cordova.exec does, and checks each answer. Covers settings and the
 * scan-extraction list, sign-in and sign-out, OCR export to files beside the inputs and the
 * uploads to a DriveStandIn server, and conversion from text to PDF and to fit-to-paper PDF. Each
 * test starts signed out, and it reads answers through answer() and text().
 */
package com.dalvolor.googledrivefuncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;
import com.dalvolor.stubs.DriveStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveProxyTest {

    /**
     * Each test gets a fresh folder; the plugin writes its outputs beside the inputs, so those
     * outputs are removed with it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MainActivity activity;
    private CordovaPlugin drive;

    @Before
    public void launch() throws Exception {
        activity = Plugins.launch();
        drive = Plugins.get(activity, "GoogleDrive");
        // Signing out first makes every test begin with no account; sign-out answers "1".
        assertEquals("1", answer("googleDriveSignOut").getMessage());
    }

    /** Runs an action as cordova.exec does and returns its first answer. */
    private PluginResult answer(String action, Object... args) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        // The arguments are wrapped in a JSONArray, as cordova.exec passes them; only the first
        // answer the callback gets is returned.
        drive.execute(action, new JSONArray(args), callback);
        return callback.await(1);
    }

    private String text(PluginResult result) {
        // Cordova's getMessage() gives a string result as JSON-quoted text, so string results are
        // read raw with getStrMessage().
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    /** The user picks an account in the sign-in screen (or backs out, with no email). */
    private PluginResult signIn(int resultCode, String email) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        drive.execute("googleDriveSignIn", new JSONArray(), callback);
        // Sign-in starts an activity for result; the test takes that request and answers it
        // through the shadow, as the account picker would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        Intent result = new Intent();
        // With no email, no extras are added, which is what backing out of the picker looks like.
        if (email != null) {
            result.putExtra(GoogleSignInClient.EXTRA_EMAIL, email).putExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME, "Alice");
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        return callback.await(1);
    }

    @Test
    public void settingsAndScanListAreKept() throws Exception {
        JSONObject settings = new JSONObject().put("saveOnGoogleDrive", true).put("ocrLanguage", "ja")
                .put("saveOriginal", true).put("fileFormat", "IDS_LABEL_FORMAT_DOCX");
        // Settings are stored and then read back as JSON, with the same values.
        assertEquals("1", answer("setGoogleDriveSettings", settings).getMessage());
        JSONObject kept = new JSONObject(text(answer("getGoogleDriveSettings")));
        assertEquals("ja", kept.getString("ocrLanguage"));
        assertEquals("IDS_LABEL_FORMAT_DOCX", kept.getString("fileFormat"));
        assertTrue(kept.getBoolean("saveOnGoogleDrive") && kept.getBoolean("saveOriginal"));

        assertEquals("1", text(answer("addScanTextExtraction", "a.pdf")));
        assertEquals("1", text(answer("addScanTextExtraction", "b.pdf")));
        assertEquals("1", text(answer("checkScanTextExtraction", "a.pdf")));
        // Of the two listed names, only the removed one stops being found; the other stays listed.
        assertEquals("1", text(answer("removeScanTextExtraction", "a.pdf")));
        assertEquals("0", text(answer("checkScanTextExtraction", "a.pdf")));
        assertEquals("1", text(answer("checkScanTextExtraction", "b.pdf")));
    }

    @Test
    public void signInRemembersTheAccountUntilSignOut() throws Exception {
        // An empty string means no account is signed in.
        assertEquals("", text(answer("getGoogleAccountSignedIn")));
        PluginResult cancelled = signIn(Activity.RESULT_CANCELED, null);
        // A cancelled sign-in answers with ERROR status and leaves no account behind.
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.getStatus());
        assertEquals("", text(answer("getGoogleAccountSignedIn")));

        assertEquals("1", signIn(Activity.RESULT_OK, "alice@example.com").getMessage());
        assertEquals("alice@example.com", text(answer("getGoogleAccountSignedIn")));
        assertEquals("1", answer("googleDriveSignOut").getMessage());
        assertEquals("", text(answer("getGoogleAccountSignedIn")));
    }

    private File input(String name, String content) throws Exception {
        File file = dir.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Waits for the Drive requests that follow the answer (deletes, uploads) to settle as expected. */
    private static void assertStored(DriveStandIn server, String... names) throws Exception {
        Set<String> expected = new TreeSet<>(Arrays.asList(names));
        Set<String> stored = new TreeSet<>();
        // Polls up to 100 times at 50 ms, about 5 seconds, for the uploads and deletes that follow
        // an answer; the sorted sets ignore order, and the final assert shows both sets on a
        // mismatch.
        for (int i = 0; i < 100 && !stored.equals(expected); i++) {
            Thread.sleep(50);
            stored.clear();
            server.files.values().forEach(f -> stored.add(f.name));
        }
        assertEquals(expected, stored);
    }

    @Test
    public void ocrExportsTextBesideTheInputsAndCleansTheDrive() throws Exception {
        // Before any sign-in, OCR conversion answers "0".
        assertEquals("0", answer("convertToOCRFile", new JSONArray().put(input("early.pdf", "x").getPath()), "").getMessage());

        signIn(Activity.RESULT_OK, "alice@example.com");
        File scan = input("scan.pdf", "Quarterly total 42");
        File photo = input("photo.jpg", "Invoice 7");
        try (DriveStandIn server = new DriveStandIn("127.0.0.1", "www.drive.test", 8443, "stand-in-token:alice@example.com")) {
            // One input is given as a plain path and one as a file URI; both are accepted.
            JSONArray outputs = new JSONArray(text(answer("convertToOCRFile",
                    new JSONArray().put(scan.getPath()).put(photo.toURI().toString()), "")));
            // The order of the outputs isn't fixed, so they are compared as sets; each is named
            // <base>_ocr.txt beside its input.
            assertEquals(new HashSet<>(Arrays.asList(new File(dir.getRoot(), "scan_ocr.txt").getPath(),
                    new File(dir.getRoot(), "photo_ocr.txt").getPath())),
                    new HashSet<>(Arrays.asList(outputs.getString(0), outputs.getString(1))));
            assertEquals("Quarterly total 42", new String(Files.readAllBytes(new File(dir.getRoot(), "scan_ocr.txt").toPath()), "UTF-8"));
            // With the default settings nothing is stored on Drive, so the expected set is empty.
            assertStored(server);

            answer("setGoogleDriveSettings", new JSONObject().put("saveOnGoogleDrive", true).put("saveOriginal", true));
            answer("convertToOCRFile", new JSONArray().put(scan.getPath()).put(photo.getPath()), "");
            // Saving to Drive with saveOriginal uploads both inputs and both text outputs.
            assertStored(server, "photo.jpg", "photo_ocr.txt", "scan.pdf", "scan_ocr.txt");

            // These settings replace the earlier ones, so saveOriginal is off and the format is
            // DOCX.
            answer("setGoogleDriveSettings", new JSONObject().put("saveOnGoogleDrive", true).put("fileFormat", "IDS_LABEL_FORMAT_DOCX"));
            JSONArray words = new JSONArray(text(answer("convertToOCRFile", new JSONArray().put(scan.getPath()).put(photo.getPath()), "")));
            assertEquals(new HashSet<>(Arrays.asList(new File(dir.getRoot(), "scan_ocr.docx").getPath(),
                    new File(dir.getRoot(), "photo_ocr.docx").getPath())),
                    new HashSet<>(Arrays.asList(words.getString(0), words.getString(1))));
            try (ZipFile word = new ZipFile(new File(dir.getRoot(), "photo_ocr.docx"))) {
                String document = new String(word.getInputStream(word.getEntry("word/document.xml")).readAllBytes(), "UTF-8");
                assertTrue(document, document.contains(">Invoice 7<"));
            }
            // The earlier four files stay on Drive; the DOCX results are stored as names without
            // an extension.
            assertStored(server, "photo.jpg", "photo_ocr.txt", "scan.pdf", "scan_ocr.txt", "photo_ocr", "scan_ocr");

            // A name with a space reaches the plugin encoded in the file URI.
            File spaced = input("june scan.pdf", "Total 9");
            // The URI carries the space encoded as %20, and the output path has the plain space.
            assertEquals(new File(dir.getRoot(), "june scan_ocr.docx").getPath(), new JSONArray(text(answer("convertToOCRFile",
                    new JSONArray().put(spaced.toURI().toString()), ""))).getString(0));
            assertStored(server, "photo.jpg", "photo_ocr.txt", "scan.pdf", "scan_ocr.txt", "photo_ocr", "scan_ocr", "june scan_ocr");
        }
    }

    /**
     * Media box size in points, rounded; Letter gives "612x792" and A4 gives "595x842".
     */
    private static String paper(PDDocument document, int page) {
        PDRectangle box = document.getPage(page).getMediaBox();
        return Math.round(box.getWidth()) + "x" + Math.round(box.getHeight());
    }

    @Test
    public void textBecomesPdfPagesAndPdfPagesFitThePaper() throws Exception {
        // 49 lines and one more than A4's 571-point line (measured as Robolectric measures text).
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < 50; i++) {
            text.append("Item ").append(i).append(" agreed\n");
        }
        Paint paint = new Paint();
        paint.setTextSize(12);
        StringBuilder longLine = new StringBuilder("Notes:");
        // Adds the phrase until the line is wider than 571 points at size 12, so it must wrap.
        while (paint.measureText(longLine.toString()) <= 571) {
            longLine.append(" the budget stays as planned");
        }
        String lines = text.append(longLine).toString();
        File minutes = input("minutes-june.txt", lines);
        String pdf = new File(dir.getRoot(), "minutes-june_toPDF.pdf").getPath();

        assertEquals(pdf, text(answer("convertTxtToPDF", minutes.getPath(), "IDS_LABEL_PAPER_SIZE_LETTER")));
        try (PDDocument letter = Loader.loadPDF(new File(pdf))) {
            // The 49 short lines plus the wrapped long line don't fit on one Letter page, so there
            // are two.
            assertEquals(2, letter.getNumberOfPages());
            assertEquals("612x792", paper(letter, 1));
        }
        String fit = new File(dir.getRoot(), "minutes-june_toPDF_fitToPaper.pdf").getPath();
        // The fitted copy is written beside the source with the suffix "_fitToPaper".
        assertEquals(fit, text(answer("convertPDFToFitToPaper", pdf, "IDS_LABEL_PAPER_SIZE_A4")));
        try (PDDocument fitted = Loader.loadPDF(new File(fit))) {
            assertEquals(2, fitted.getNumberOfPages());
            for (PDPage page : fitted.getPages()) {
                // Every fitted page's first XObject is an image, so each page is redrawn as a
                // picture.
                assertTrue(page.getResources().isImageXObject(page.getResources().getXObjectNames().iterator().next()));
            }
            assertEquals("595x842", paper(fitted, 1));
        }

        // The same output name is written again, now on A4, replacing the Letter PDF.
        assertEquals(pdf, text(answer("convertTxtToPDF", minutes.toURI().toString(), "IDS_LABEL_PAPER_SIZE_A4")));
        try (PDDocument a4 = Loader.loadPDF(new File(pdf))) {
            assertEquals(2, a4.getNumberOfPages());
            assertEquals("595x842", paper(a4, 0));
            String printed = new PDFTextStripper().getText(a4);
            // Whitespace is collapsed, so the check ignores where lines wrap and requires all the
            // text in order.
            assertEquals(lines.replaceAll("\\s+", " "), printed.trim().replaceAll("\\s+", " "));
            // The source has 50 lines, so more than 50 printed lines shows that the long line was
            // wrapped.
            assertTrue(printed, printed.trim().split("\\R+").length > 50);
        }
    }

    @Test
    public void pdfToolsTakeNamesWithSpacesAndWordsWiderThanThePage() throws Exception {
        StringBuilder word = new StringBuilder("x");
        Paint paint = new Paint();
        paint.setTextSize(12);
        // The word grows past 571 points, so no line can hold it whole.
        while (paint.measureText(word.toString()) <= 571) {
            word.append("x");
        }
        // The over-wide word first on a line, then right after a wrap.
        File notes = input("site notes.txt", word + "\nsee " + word + "\nend\n");
        String pdf = new File(dir.getRoot(), "site notes_toPDF.pdf").getPath();
        assertEquals(pdf, text(answer("convertTxtToPDF", notes.toURI().toString(), "IDS_LABEL_PAPER_SIZE_A4")));
        try (PDDocument a4 = Loader.loadPDF(new File(pdf))) {
            String printed = new PDFTextStripper().getText(a4);
            // The text that follows the over-wide word must still be printed.
            assertTrue(printed, printed.contains("see") && printed.contains("end"));
        }
        String fit = new File(dir.getRoot(), "site notes_toPDF_fitToPaper.pdf").getPath();
        // The PDF is passed as a file URI, whose name holds an encoded space.
        assertEquals(fit, text(answer("convertPDFToFitToPaper", new File(pdf).toURI().toString(), "IDS_LABEL_PAPER_SIZE_A4")));
        assertTrue(new File(fit).length() > 0);
    }

    @Test
    public void pdfToolsReportMissingInput() throws Exception {
        // A missing input answers "0" in both tools; "notes" also has no extension.
        assertEquals("0", answer("convertTxtToPDF", new File(dir.getRoot(), "notes").getPath(), "IDS_LABEL_PAPER_SIZE_A4").getMessage());
        assertEquals("0", answer("convertPDFToFitToPaper", new File(dir.getRoot(), "gone.pdf").getPath(), "IDS_LABEL_PAPER_SIZE_A4").getMessage());
    }
}
