/*
 * Robolectric UI tests of AddManualPrinterActivity that act as the user. add clicks the add row,
 * idles the looper so the dialog is shown, types an address and presses the positive button. The
 * outcome is checked through the printer rows stored by SavePrinterManualToDB and the activity's
 * list. A found printer is saved and the activity finishes; an address with no device shows an
 * error in the field; the forget dialog removes a stored row.
 */
package dalvolor.printingframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolor.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddManualPrinterActivityTest {

    /**
     * Counts the stored printer rows; try-with-resources closes the cursor after the count.
     */
    private static int savedPrinters(AddManualPrinterActivity activity) {
        try (Cursor cursor = new SavePrinterManualToDB(activity).loadInfoPrinter()) {
            return cursor.getCount();
        }
    }

    /** Opens the add dialog, types the address and presses Add, as the user does. */
    private static AlertDialog add(AddManualPrinterActivity activity, String address) {
        activity.findViewById(R.id.ln_add).performClick();
        // The click only posts the dialog, so the looper must run before the latest dialog can be
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ip_address)).setText(address);
        // The dialog is returned so the caller can read the address field's error later.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void addSavesTheFoundPrinter() {
        AddManualPrinterActivity activity = Robolectric.buildActivity(AddManualPrinterActivity.class).setup().get();
        // A fresh database starts with no printers in the list.
        assertEquals(0, ((ListView) activity.findViewById(R.id.printer_list)).getAdapter().getCount());
        add(activity, "127.0.0.1");
        // The lookup does not finish before this line, so the test polls until the activity is
        // finishing.
        Spooler.waitFor(activity::isFinishing);
        assertEquals(1, savedPrinters(activity));
        // The found printer's name is "MFP " followed by its address.
        assertEquals("MFP 127.0.0.1", activity.mPrinterInfoList.get(0).getPrinterName());
        assertEquals("127.0.0.1", activity.mPrinterInfoList.get(0).getPrinterIp());
    }

    @Test
    public void addressWithoutDeviceShowsNotFound() {
        AddManualPrinterActivity activity = Robolectric.buildActivity(AddManualPrinterActivity.class).setup().get();
        // No device answers at this address, so the lookup must fail.
        EditText address = (EditText) add(activity, "192.0.2.7").findViewById(R.id.ip_address);
        // The failure shows up only as an error on the address field, which the test waits for.
        Spooler.waitFor(() -> address.getError() != null);
        assertEquals(activity.getString(R.string.dialog_not_found_printer), address.getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, savedPrinters(activity));
    }

    @Test
    public void forgetRemovesTheRow() {
        // The row is stored through an activity that is only built, before the activity under test
        // is set up, so its list loads the row when it starts.
        new SavePrinterManualToDB(Robolectric.buildActivity(AddManualPrinterActivity.class).get())
                .insertPrinter(new KMMPPrintInfo(0, "Office", "127.0.0.1"));
        AddManualPrinterActivity activity = Robolectric.buildActivity(AddManualPrinterActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.printer_list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row opens the forget dialog; the looper runs so it is shown.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Office", ((TextView) dialog.findViewById(R.id.name_printer_forget)).getText().toString());
        // The dialog shows the printer's name and a text that contains its address.
        assertTrue(((TextView) dialog.findViewById(R.id.conect_via_ip_printer)).getText().toString().contains("127.0.0.1"));
        // Confirming must remove both the database row and the list entry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, savedPrinters(activity));
        assertEquals(0, list.getAdapter().getCount());
    }
}
