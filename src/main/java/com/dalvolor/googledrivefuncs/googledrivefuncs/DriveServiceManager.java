/*
 * Wraps a Drive client to upload, copy, delete and export files on one background thread, each
 * call returning a Task that runs on that executor in submission order. Static helpers keep user
 * settings and a semicolon-joined list of file names in one SharedPreferences store, converting
 * settings to and from JSON through GoogleDriveObject with Gson. Two more helpers build PDFs. One
 * wraps a UTF-8 text file into lines measured with a 12-point default typeface and lays them onto
 * letter or A4 pages. The other rasterizes each page of an existing PDF and redraws it onto pages
 * of the chosen paper size.
 */
package com.dalvolor.googledrivefuncs.googledrivefuncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class DriveServiceManager {

    public static final int HPDF_PAGE_SIZE_LETTER = 0;
    public static final int HPDF_PAGE_SIZE_A4 = 3;
    /**
     * Page sizes are in PDF points, 72 per inch. generateA4PDF and scaleToFit pick the letter pair
     * only when the paper label equals IDS_LABEL_PAPER_SIZE_LETTER, and the A4 pair for any other
     * label.
     */
    public static final int A4_SIZE_WIDTH_POINTS_PAGE = 595;
    public static final int A4_SIZE_HEIGHT_POINTS_PAGE = 842;
    public static final int LETTER_SIZE_WIDTH_POINTS_PAGE = 612;
    public static final int LETTER_SIZE_HEIGHT_POINTS_PAGE = 792;

    /**
     * Name of the single private SharedPreferences store that holds every key below; each static
     * helper opens it through the application context.
     */
    public static final String PREFS_NAME = "KMMP_GoogleDrive";
    public static final String SAVE_ON_GOOGLE_DIRVE = "SAVE_ON_GOOGLE_DIRVE";//bool
    public static final String OCR_LANGUAGE = "OCR_LANGUAGE";//string
    public static final String SAVE_ORIGINAL = "SAVE_ORIGINAL";//bool
    public static final String FILE_FORMAT = "FILE_FORMAT";//string
    /**
     * The names under SCAN_FAVORITE are kept as one string joined by ';', and every helper
     * compares entries after splitting on that character.
     */
    public static final String SCAN_FAVORITE = "SCAN_FAVORITE";//string

    public static final String IDS_LABEL_FORMAT_DOCX = "IDS_LABEL_FORMAT_DOCX";
    public static final String IDS_LABEL_FORMAT_TEXT = "IDS_LABEL_FORMAT_TEXT";

    public static final String IDS_LABEL_PAPER_SIZE_LETTER = "IDS_LABEL_PAPER_SIZE_LETTER";

    /**
     * A single-thread executor runs every Drive call of this instance one at a time, in the order
     * submitted, off the caller's thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDrive;


    public DriveServiceManager(Drive drive) {
        mDrive = drive;
    }

    /**
     * Creates a new file via the Drive REST API.
    */

    public Task<GoogleDriveFileObject> uploadFile(final File localFile, final String mimeType, @Nullable final String folder, final String ocrLanguage) {
        // The Drive request runs inside the Task, so any exception from execute() fails the Task
        // instead of reaching the caller.
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileObject>() {
            @Override
            public GoogleDriveFileObject call() throws Exception {

                List<String> parents;
                // A null folder places the upload under Drive's 'root' alias; otherwise folder is
                // used as the single parent ID.
                if (folder == null) {
                    parents = Collections.singletonList("root");
                }
                else
                {

                    parents = Collections.singletonList(folder);
                }

                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                        .setParents(parents)
                        .setMimeType(mimeType)
                        .setName(localFile.getName());

                // The same MIME type is given to both the metadata and the uploaded content.
                FileContent fileContent = new FileContent(mimeType,localFile);

                com.google.api.services.drive.model.File googleFile;
                if(ocrLanguage == null)
                {
                    googleFile = mDrive.files().create(metadata, fileContent).setOcrLanguage(ocrLanguage).execute();
                }
                else
                    googleFile = mDrive.files().create(metadata, fileContent).setOcrLanguage(ocrLanguage).execute();


                // Only the new file's ID and name are copied into the result; the rest of the
                // Drive response is dropped.
                GoogleDriveFileObject gdfo = new GoogleDriveFileObject();

                gdfo.setId(googleFile.getId());
                gdfo.setName(googleFile.getName());

                return gdfo;
            }
        });
    }

    public Task<GoogleDriveFileObject> copyFile(final String fileID, final String fileName, final String mimeType) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileObject>() {
            @Override
            public GoogleDriveFileObject call() throws Exception {

                com.google.api.services.drive.model.File copyMetadata = new com.google.api.services.drive.model.File()
                        .setName(fileName)
                        .setMimeType(mimeType);

                // The copy gets the given name and MIME type, and its OCR language is fixed to
                // English for every copy.
                com.google.api.services.drive.model.File googleFile =  mDrive.files().copy(fileID,copyMetadata).setOcrLanguage("en").execute();

                GoogleDriveFileObject gdfo = new GoogleDriveFileObject();

                gdfo.setId(googleFile.getId());
                gdfo.setName(googleFile.getName());


                return gdfo;
            }
        });

    }

    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A null ID sends no request and still completes the Task successfully.
                if (fileId != null) {
                    mDrive.files().delete(fileId).execute();
                }
                return null;
            }
        });
    }

    public Task<Void> exportFile(final File fileSaveLocation,final String fileId,final String mimeType) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // try-with-resources closes the local stream even when the export fails.
                // FileOutputStream truncates the target on open, so a failed export can leave it
                // empty or partly written.
                try (FileOutputStream fileStream = new FileOutputStream(fileSaveLocation)) {
                    // files.export converts a Drive-native document into mimeType and streams the
                    // result straight into the local file.
                    mDrive.files().export(fileId, mimeType)
                            .executeMediaAndDownloadTo(fileStream);
                }

                return null;
            }
        });
    }

    /**
     * Returns true once the four values are queued for saving. Any failure while parsing or
     * mapping the JSON returns false, and nothing is written.
     */
    public static boolean setGoogleDriveSettings(JSONObject objSettings, Context context)
    {

        boolean success = true;
        try
        {

            // The org.json object is turned back into text and reparsed for Gson. Gson matches
            // keys to GoogleDriveObject's private field names: saveOnGoogleDrive, ocrLanguage,
            // saveOriginal and fileFormat.
            String json =  objSettings.toString();

            JsonParser parser = new JsonParser();

            JsonElement element = parser.parse(json);

            Gson gson = new Gson();

            GoogleDriveObject settings = gson.fromJson(element,GoogleDriveObject.class);


            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            // A key missing from the JSON leaves a boolean false and a string null. Putting a null
            // string removes that key, so later reads fall back to their defaults.
            editor.putBoolean(SAVE_ON_GOOGLE_DIRVE, settings.getSaveOnGoogleDrive());
            editor.putString(OCR_LANGUAGE,settings.getOCRLanguage());
            editor.putBoolean(SAVE_ORIGINAL, settings.getSaveOriginal());
            editor.putString(FILE_FORMAT, settings.getSettingFileFormat());

            // apply() writes asynchronously, so a true result means the edit was queued, not that
            // it reached disk.
            editor.apply();

        }
        catch (Exception ex)
        {
            success = false;
        }

        return success;
    }

    /**
     * Returns the stored settings as Gson JSON, or an empty string if anything fails.
     */
    public static String getGoogleDriveSettings(Context context)
    {
        String strSettings = "";
        try {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            GoogleDriveObject settings = new GoogleDriveObject();

            settings.setSaveOnGoogleDrive(sharedPref.getBoolean(SAVE_ON_GOOGLE_DIRVE, false));

            String tempOCRLanguage = sharedPref.getString(OCR_LANGUAGE, "");

            // An empty stored language falls back to the device locale's language code, for
            // example 'fr' on a French device, so a reset or never-set value still yields a
            // language.
            if(tempOCRLanguage.length() <= 0)
                tempOCRLanguage = Locale.getDefault().getLanguage();

            settings.setOCRLanguage(tempOCRLanguage);

            settings.setSettingFileFormat(sharedPref.getString(FILE_FORMAT, ""));

            settings.setSaveOriginal(sharedPref.getBoolean(SAVE_ORIGINAL, false));


            // id is never set here, so it serializes as 0.
            Gson gson = new Gson();

            strSettings = gson.toJson(settings);

        }
        catch (Exception ex)
        {
           strSettings = "";
        }

        return strSettings;
    }

    /**
     * Overwrites the four settings with their default values instead of removing them; the
     * SCAN_FAVORITE list is left untouched.
     */
    public static boolean resetGoogleDriveSettings(Context context)
    {
        boolean success = true;
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean(SAVE_ON_GOOGLE_DIRVE, false);
            editor.putString(OCR_LANGUAGE, "");
            editor.putBoolean(SAVE_ORIGINAL, false);
            editor.putString(FILE_FORMAT, "");

            editor.apply();

        }
        catch (Exception ex)
        {
            success = false;

        }

        return success;
    }

    /**
     * Appends nameFile to the list unless an equal entry already exists. Both cases return true;
     * only an exception returns false.
     */
    public static boolean addScanTextExtraction(Context context, String nameFile)
    {
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            String listFiles = sharedPref.getString(SCAN_FAVORITE,"");

            // Rebuilding the list while scanning adds a ';' after each kept entry, so the new name
            // can be appended directly: 'a;b' plus 'c' becomes 'a;b;c'. An empty list stores just
            // 'c'.
            if(listFiles.length() > 0)
            {
                String[] listFileSplit = listFiles.split(";");
                listFiles = "";

                for(int i = 0; i < listFileSplit.length;i++)
                {
                    // Matching is exact and case-sensitive. Returning here leaves preferences
                    // unchanged because the editor is never applied.
                    if(listFileSplit[i].equals(nameFile))
                        return true;

                    listFiles += listFileSplit[i] + ";";
                }
            }

            editor.putString(SCAN_FAVORITE,listFiles + nameFile);

            editor.apply();

            return true;
        }
        catch (Exception ex)
        {
            return false;

        }
    }

    /**
     * Reports whether nameFile is an exact entry of the list; an empty list or any exception gives
     * false.
     */
    public static boolean checkScanTextExtraction(Context context, String nameFile)
    {
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String listFiles = sharedPref.getString(SCAN_FAVORITE,"");

            if(listFiles.length() > 0)
            {
                String[] listFileSplit = listFiles.split(";");

                for(int i = 0; i < listFileSplit.length;i++)
                {
                    if(listFileSplit[i].equals(nameFile))
                        return true;

                }
            }

            return false;
        }
        catch (Exception ex)
        {
            return false;

        }
    }

    /**
     * Removes every entry equal to nameFile and rewrites the list. With an empty list nothing is
     * written. true is returned either way unless an exception occurs.
     */
    public static boolean removeScanTextExtraction(Context context, String nameFile)
    {
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            String listFiles = sharedPref.getString(SCAN_FAVORITE,"");

            if(listFiles.length() > 0)
            {
                String[] listFileSplit = listFiles.split(";");
                listFiles = "";

                for(int i = 0; i < listFileSplit.length;i++)
                {

                    // Every occurrence is dropped, not only the first: removing 'a' from 'a;b;a'
                    // leaves 'b'.
                    if(!listFileSplit[i].equals(nameFile))
                        listFiles += listFileSplit[i] + ";";
                }

                // drop the trailing separator
                if(listFiles.length() > 0)
                    listFiles = listFiles.substring(0,listFiles.length()-1);

               editor.putString(SCAN_FAVORITE,listFiles);

               editor.apply();
            }

            return true;
        }
        catch (Exception ex)
        {
            return false;

        }
    }

    /**
     * This reader and getSaveOriginalsSettings default to false when the key is missing or reading
     * fails.
     */
    public static Boolean getSaveGoogleDriveSettings(Context context)
    {
        try {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            return sharedPref.getBoolean(SAVE_ON_GOOGLE_DIRVE, false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static Boolean getSaveOriginalsSettings(Context context)
    {
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            return sharedPref.getBoolean(SAVE_ORIGINAL, false);

        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns true for the text format, for no stored format, and when reading fails. Any other
     * stored value, such as IDS_LABEL_FORMAT_DOCX, gives false.
     */
    public static Boolean checkTextFormatSettings(Context context)
    {
        try
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String fileFormat = sharedPref.getString(FILE_FORMAT, "");

            if(fileFormat.equals(""))
                return true;

            if(fileFormat.equals(IDS_LABEL_FORMAT_TEXT))
                return true;

            return false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /**
     * Returns 1 on success and 0 if writing the PDF fails. A read failure inside
     * prepareFileBeforeConvert is only logged, so it yields one blank page and is still reported
     * as 1.
     */
    public static int generateA4PDF(String inputFile, String typePaper, String outputFile)
    {

        int success = 1;

        // create a new document
        PdfDocument document = new PdfDocument();

        Paint paint = new Paint();

        int width_pdf = LETTER_SIZE_WIDTH_POINTS_PAGE;
        int height_pdf = LETTER_SIZE_HEIGHT_POINTS_PAGE;

        if(typePaper.equals(IDS_LABEL_PAPER_SIZE_LETTER))
        {
            width_pdf = LETTER_SIZE_WIDTH_POINTS_PAGE;
            height_pdf = LETTER_SIZE_HEIGHT_POINTS_PAGE;
        }
        else
        {
            width_pdf = A4_SIZE_WIDTH_POINTS_PAGE;
            height_pdf = A4_SIZE_HEIGHT_POINTS_PAGE;
        }

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width_pdf, height_pdf, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        // The font and size here must match the measuring paint in
        // prepareFileBeforeConvert, or wrapped lines will not fit the page.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));

        paint.setTextSize(12);

        int margin_pdf = 12;

        // Lines are wrapped to the page width minus a 12-point margin on each side: 612 - 24 = 588
        // for letter, 595 - 24 = 571 for A4.
        List<String> lines = prepareFileBeforeConvert(inputFile,width_pdf - (margin_pdf * 2));

        // Each line takes 17 points, so integer division gives letter (792 - 24) / 17 = 45 lines
        // per page and A4 (842 - 24) / 17 = 48.
        int max_num_line = (height_pdf - (margin_pdf * 2)) / 17;

        float line_number = 0;

        for (String line : lines) {


            // Checking for a full page before drawing, not after, keeps an exactly full last page
            // from being followed by a blank one. Every page reuses page number 1 in its PageInfo.
            if(line_number == max_num_line)
            {
                document.finishPage(page);

                pageInfo = new PdfDocument.PageInfo.Builder(width_pdf, height_pdf, 1).create();

                page = document.startPage(pageInfo);

                canvas = page.getCanvas();

                line_number = 0;
            }

            canvas.drawText(line, margin_pdf, (margin_pdf+8.5f)+(17 * line_number), paint);

            line_number++;
        }


        document.finishPage(page);


        // outputFile is a plain local path, already decoded from the input URI.
        File myFile = new File(outputFile);

        try (FileOutputStream stream = new FileOutputStream(myFile)) {

            document.writeTo(stream);

        } catch (IOException e) {

            success = 0;

            e.printStackTrace();

        }
        catch (Exception ex)
        {
            success = 0;

            ex.printStackTrace();
        }

        // close() runs after both the success and failure paths, releasing the document.
        document.close();

        return success;
    }

    /**
     * Reads the file named by a file URI string as UTF-8 and returns its lines, breaking any line
     * wider than width at word boundaries. On any exception it logs and returns the lines gathered
     * so far.
     */
    private static List<String> prepareFileBeforeConvert(String inputFile, int width)
    {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
        paint.setTextSize(12);

        File myFile = new File(URI.create(inputFile).getPath());
        List<String> all_lines = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), "UTF8")))
        {

            String strLine;

            while ((strLine = br.readLine()) != null) {

                BreakIterator boundary = BreakIterator.getWordInstance();

                // Each source line is measured whole first. One that fits is kept as is, and an
                // empty line measures 0 wide, so blank lines survive.
                paint.getTextBounds(strLine, 0, strLine.length(), bounds);

                if(bounds.width() <= width)
                {
                    all_lines.add(strLine);
                }
                else{

                        boundary.setText(strLine);
                        int start = boundary.first();

                    // grow the segment from start until it no longer fits, then break before the last word
                    for (int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next())
                    {
                        // word is the candidate segment from start to the current boundary. For
                        // 'the quick ...' the word boundaries are 0, 3, 4, 9, so at end 9 it is
                        // 'the quick'.
                        String word = strLine.substring(start, end);

                        paint.getTextBounds(word, 0, word.length(), bounds);

                        if(bounds.width() > width)
                        {
                            // Stepping back twice moves from the overflowing boundary to the one
                            // before the last piece. With boundaries 0, 3, 4, 9 and overflow at 9,
                            // the line becomes 'the', and start becomes 3, the space before
                            // 'quick'.
                            boundary.previous();
                            end = boundary.previous();
                            // No break after start: a word wider than the page goes whole on a line of its own.
                            if(end <= start)
                            {
                                // The iterator is moved to the end of the over-wide segment, so
                                // the next segment starts right after it.
                                end = start + word.length();
                                boundary.following(end - 1);
                            }
                            word = strLine.substring(start, end);
                            all_lines.add(word);
                            start = boundary.current();
                        }
                        else
                        {
                            // Once the segment reaching the end of the line fits, that remainder
                            // becomes the final wrapped line.
                            if(end == strLine.length()){
                                word = strLine.substring(start, strLine.length());
                                all_lines.add(word);
                            }

                        }
                    }

                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return all_lines;
    }

    /**
     * Wraps lines like prepareFileBeforeConvert but splits only at ' ' characters. prev is the
     * last space known to fit, and start is the next candidate space or the line's end.
     */
    private static List<String> prepareFileBeforeConvertAtSpaces(String inputFile, int width)
    {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
        paint.setTextSize(12);

        File myFile = new File(URI.create(inputFile).getPath());
        List<String> all_lines = new ArrayList<>();

        try
        {

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), "UTF8"));

            String strLine;

            while ((strLine = br.readLine()) != null) {


                paint.getTextBounds(strLine, 0, strLine.length(), bounds);

                if(bounds.width() <= width)
                {
                    all_lines.add(strLine);
                }
                else{
                    int start = 0;
                    int prev = -1;
                    String str, res;

                    // Example: for 'aa bb cc' where only 'aa bb' fits, prev stops at 5, and the
                    // test of 'aa bb cc' overflows. 'aa bb' is emitted, and the rest ' cc' is
                    // trimmed to 'cc' before scanning restarts.
                    while (strLine.length() > 0) {
                        start = strLine.indexOf(' ', prev + 1);
                        if (start < 0)
                            start = strLine.length();  // no more spaces: take the rest of the line
                        str = strLine.substring(0, start);
                        paint.getTextBounds(str, 0, str.length(), bounds);
                        if(bounds.width() > width) {
                            // While prev is -1 no space has fit yet, so the whole first word is
                            // emitted even if it is wider than width.
                            res = strLine.substring(0, (prev >= 0 ? prev : start));
                            all_lines.add(res);
                            strLine = strLine.substring(prev >= 0 ? prev : start).trim();
                            prev = -1;
                            continue;  // start from beginning
                        }
                        if (start == strLine.length()) {
                            all_lines.add(strLine);
                            strLine = "";
                            continue;  // 0-length, bottom will exit loop
                        }
                        prev = start;  // found space
                    }

                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return all_lines;
    }

    /**
     * Renders every page of the PDF at the file URI inputFile into a bitmap and draws it onto a
     * new letter or A4 page, writing the result beside the source and returning that path. Opening
     * or reading the source throws IOException, while a write failure is only logged and the path
     * is still returned.
     */
    public static String scaleToFit(String inputFile, String typePaper) throws IOException
    {

        File file = new File(URI.create(inputFile).getPath());

        String output_path = file.getAbsolutePath();

        // The output name replaces everything after the last dot: '/dir/scan.pdf' becomes
        // '/dir/scan_fitToPaper.pdf'. A path with no dot makes lastIndexOf return -1, and
        // substring then throws.
        output_path = output_path.substring(0, output_path.lastIndexOf(".")) + "_fitToPaper.pdf";

        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);

        int width_pdf = LETTER_SIZE_WIDTH_POINTS_PAGE;
        int height_pdf = LETTER_SIZE_HEIGHT_POINTS_PAGE;

        if(typePaper.equals(IDS_LABEL_PAPER_SIZE_LETTER))
        {
            width_pdf = LETTER_SIZE_WIDTH_POINTS_PAGE;
            height_pdf = LETTER_SIZE_HEIGHT_POINTS_PAGE;
        }
        else
        {
            width_pdf = A4_SIZE_WIDTH_POINTS_PAGE;
            height_pdf = A4_SIZE_HEIGHT_POINTS_PAGE;
        }

        // create a new document
        PdfDocument document = new PdfDocument();

        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);

        Paint paint = new Paint();

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width_pdf, height_pdf, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));

        paint.setTextSize(12);

        int margin_pdf = 12;

        int page_count = pdfRenderer.getPageCount();

        for (int nPage = 0; nPage < page_count; nPage++) {

            // Each source page is drawn into a bitmap slightly smaller than the target page:
            // (int)(612 - 10.5) = 601 by 781 for letter, 584 by 831 for A4. With no transform,
            // PdfRenderer scales the page to fill the bitmap.
            Bitmap bitmap = Bitmap.createBitmap((int)(width_pdf-(margin_pdf*0.875f)),(int)(height_pdf-(margin_pdf*0.875f)) ,Bitmap.Config.ARGB_8888);

            pageInfo = new PdfDocument.PageInfo.Builder(width_pdf, height_pdf, 1).create();

            canvas = page.getCanvas();

            PdfRenderer.Page currentPage = pdfRenderer.openPage(nPage);

            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

            Matrix matrix = new Matrix();

            matrix.mapRect(new RectF(margin_pdf-1.5f, margin_pdf-1.5f, bitmap.getWidth(), bitmap.getHeight()));

            canvas.drawBitmap(bitmap,matrix,paint);

            // For a non-empty source, each pass finishes the current page and starts another only
            // if a source page follows, so one output page is open at a time and none is left open
            // after the loop.
            document.finishPage(page);

            // PdfRenderer allows only one open page, so each page must be closed before the next
            // openPage.
            currentPage.close();

            if(nPage < page_count-1)
                page = document.startPage(pageInfo);

        }

        pdfRenderer.close();


        File myFile = new File(output_path);

        try (FileOutputStream stream = new FileOutputStream(myFile)) {

            document.writeTo(stream);

        } catch (IOException e) {

            e.printStackTrace();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        document.close();

        return output_path;
    }

}
