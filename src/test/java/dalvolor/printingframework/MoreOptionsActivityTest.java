package dalvolor.printingframework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.webkit.WebView;

import com.dalvolor.mobileprint.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreOptionsActivityTest {

    @Test
    public void optionsFromThePageComeBackInThePrintJobInfo() throws Exception {
        PrinterId printerId = new PrinterId(new ComponentName("com.dalvolor.mobileprint", KMMPPrintService.class.getName()),
                "KMMPPrintService_127.0.0.1");
        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printerId)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addResolution(new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR,
                        PrintAttributes.COLOR_MODE_COLOR).build();
        PrinterInfo printer = new PrinterInfo.Builder(printerId, "MFP", PrinterInfo.STATUS_IDLE)
                .setCapabilities(capabilities).build();
        PrintJobInfo job = new PrintJobInfo();
        job.setCopies(2);
        job.setPages(new PageRange[] {PageRange.ALL_PAGES});
        job.setAttributes(new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        Intent intent = new Intent().putExtra("android.intent.extra.print.PRINT_JOB_INFO", job)
                .putExtra("android.intent.extra.print.EXTRA_PRINTER_INFO", printer);

        MoreOptionsActivity activity = Robolectric.buildActivity(MoreOptionsActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/more_options.html", shadowOf(page).getLastLoadedUrl());

        // What the page's script does: read the options, change some, send them back.
        MoreOptionsActivity.JavaScriptInterface bridge =
                (MoreOptionsActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction");
        assertEquals("127.0.0.1", bridge.printerNameToHtml());
        JSONObject options = new JSONObject(bridge.dataToHtml());
        assertEquals(2, options.getInt("copies"));
        options.put("copies", 3).put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE")
                .put("inputTray", "KMPF_VID_PRINT_FEED_TRAY_2");
        bridge.reciveDataFromHtml(options.toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintJobInfo result = shadowOf(activity).getResultIntent()
                .getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        assertEquals(3, result.getCopies());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, result.getAttributes().getColorMode());
        assertEquals("KMPF_VID_PRINT_FEED_TRAY_2", new JSONObject(
                result.getAdvancedStringOption(MoreOptionsActivity.ADVANCED_OPTIONS_KEY)).getString("inputTray"));
    }
}
