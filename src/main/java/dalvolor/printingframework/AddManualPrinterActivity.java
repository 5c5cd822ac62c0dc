/*
 * Lets the user manage manually added printers: it lists those saved in a local database, adds one
 * by searching a typed IP address, and removes one after confirmation. mPrinterInfoList is the one
 * list shared with the list adapter; loadDataPrinterFromDB refills it in place and callers then
 * notify the adapter, so it is loaded before the adapter is built in onCreate. Adding runs a
 * SearchJob whose listener parses the found device's JSON, updates or inserts a database row,
 * reloads the list and closes the activity. createPrinterInfo separately turns the same kind of
 * device JSON into an Android PrinterInfo with fixed capabilities.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dalvolor.mobileprint.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddManualPrinterActivity extends Activity {

    /**
     * Minimum page margins in thousandths of an inch, the unit PrintAttributes.Margins uses: 275
     * is about 7.0 mm at the top, 118 about 3.0 mm on the other sides.
     */
    private final int MIN_MARGIN_NORTH = 275;
    private final int MIN_MARGIN_SOUTH = 118;
    private final int MIN_MARGIN_WEST = 118;
    private final int MIN_MARGIN_EAST = 118;
    private Toolbar mTBAddPrinter;
    private ListView lvPrinter;
    private LinearLayout ln_add;
    private AlertDialog mDialogAddPrinterByIP;
    KMMPPrintService kmmpPrintService;
    PrinterDiscoverySession mPrinterDiscoverySession;
    KMMPPrinterDiscoverySession printerDiscoverySession;
    /**
     * Last IP address typed in the add dialog; being static, it is shared by every instance of
     * this activity.
     */
    public static String mIPCustom = "";
    /**
     * Passed unchanged to every SearchJob as its community argument.
     */
    private String mCommunity = "public";
    private SearchJob mSearchJob;
    private SavePrinterManualToDB mSavePrinterManualToDB;
    private ListPrinterSaveSearchManual mAdapterListPrinter;
    /**
     * The same list object is handed to the adapter, which is why it is cleared and refilled
     * rather than replaced.
     */
    public List<KMMPPrintInfo> mPrinterInfoList = new ArrayList<KMMPPrintInfo>();
    private AlertDialog dialogForgetAddPrinterByIP;
    private LinearLayout savedPrinterTitleLayout;
    private TextView txtFinPrinterWifi;
    private ArrayList<MfpDevice> mMfpDevices = new ArrayList<MfpDevice>();
    /**
     * Prefix of the local printer id built in createPrinterInfo, followed by the printer's IP
     * string.
     */
    public final static String ID_PREFIX = "KMMPPrintService_";

    private ArrayList<PrinterId> printerIds = new ArrayList<PrinterId>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addprinter_manual);

        mTBAddPrinter = findViewById(R.id.toolbar_add_printer);

        setActionBar(mTBAddPrinter);

        mSavePrinterManualToDB = new SavePrinterManualToDB(this);

        // Saved rows are loaded before the adapter is created so the first layout already shows
        // them.
        loadDataPrinterFromDB();

        mAdapterListPrinter = new ListPrinterSaveSearchManual(this, mPrinterInfoList);

        mTBAddPrinter.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ln_add = findViewById(R.id.ln_add);
        ln_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogAddPrinter();
                    }
                });
            }
        });
        lvPrinter = findViewById(R.id.printer_list);
        lvPrinter.setAdapter(mAdapterListPrinter);

        lvPrinter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a saved row does not select it; it opens the confirmation to forget that
                // printer.
                KMMPPrintInfo printInfo = mPrinterInfoList.get(position);
                forgetPrinterItem(printInfo);
            }
        });
        savedPrinterTitleLayout = findViewById(R.id.saved_printer_title_layout);
        if (mPrinterInfoList.size() == 0) { //hide the saved printer text
            savedPrinterTitleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        Log.d("TAG1", "onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d("TAG1", "onDestroy");
        // Dismissing here keeps the add dialog's window from outliving the activity, and nulling
        // it makes the isShowing guards in the layout helpers skip their work.
        if (mDialogAddPrinterByIP != null) {
            mDialogAddPrinterByIP.dismiss();
            mDialogAddPrinterByIP = null;
        }
        super.onDestroy();
    }

    public void showDialogAddPrinter() {
        // Only one add dialog exists at a time; an earlier one is closed before a new one is
        // built.
        if (mDialogAddPrinterByIP != null) {
            mDialogAddPrinterByIP.dismiss();
            mDialogAddPrinterByIP = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(AddManualPrinterActivity.this, R.style.DialogStyle);
        builder.setView(R.layout.dialog_add_printer_by_ip_address);
        // Null listeners here, with real ones attached in onShow, stop AlertDialog from dismissing
        // itself on click, so the dialog stays open while the search runs and can show errors.
        builder.setPositiveButton(R.string.dialog_add, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        mDialogAddPrinterByIP = builder.create();
        mDialogAddPrinterByIP.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button addButton = mDialogAddPrinterByIP.getButton(AlertDialog.BUTTON_POSITIVE);
                // Add starts disabled because the IP field is empty when the dialog first shows;
                // the text watcher below enables it.
                addButton.setEnabled(false);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText ipAddressText = mDialogAddPrinterByIP.findViewById(R.id.ip_address);
                        mIPCustom = ipAddressText.getText().toString();
                        setLayoutStartSearchManual();
                        // The typed text is passed as-is with no format check; only the search
                        // result decides whether a device was found.
                        mSearchJob = new SearchJob(getApplicationContext(), mIPCustom, mCommunity,
                                new SearchJob.SearchResultListener() {
                                    @Override
                                    public void onResult(MfpDevice mfpDevice) {
                                        // Controls are restored first, whatever the outcome, so
                                        // the user can edit the address and retry.
                                        setLayoutStopSearchManual();
                                        if (mfpDevice != null) {
                                            Log.d("mfpDevice", "onResult" + mfpDevice);
                                            try {
                                                // The device arrives as a JSON string; a missing
                                                // "deviceName" or "ipAddr" key throws, and the catch
                                                // below only logs it, leaving the dialog open.
                                                String jsondevice = mfpDevice.mibInfoJsonString;
                                                JSONObject json = new JSONObject(jsondevice);
                                                final String printerName = json.getString("deviceName");
                                                final String printerIp = json.getString("ipAddr");

                                                KMMPPrintInfo printInfo = null;
                                                // Printers are matched by name, not address: if the
                                                // same name answers at a new IP, the saved row keeps
                                                // its id and gets the new IP instead of a duplicate
                                                // row.
                                                for (KMMPPrintInfo existingPrinter : mPrinterInfoList) {
                                                    if (existingPrinter.getPrinterName().equals(printerName)) {
                                                        printInfo = existingPrinter;
                                                        break;
                                                    }
                                                }
                                                if (printInfo != null) {
                                                    KMMPPrintInfo newInfo = new KMMPPrintInfo(printInfo.getId(), printerName, printerIp);
                                                    mSavePrinterManualToDB.updatePrinterDetails(printInfo.getId(), newInfo);
                                                } else {
                                                    // A new row is written with id 0; the id actually
                                                    // stored is read back by the reload that follows.
                                                    mSavePrinterManualToDB.insertPrinter(new KMMPPrintInfo(0, printerName, printerIp));
                                                }
                                                // The reload runs on whatever thread delivers
                                                // onResult, while the adapter notification and
                                                // finish are posted to the main thread, where view
                                                // work must happen.
                                                loadDataPrinterFromDB();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mAdapterListPrinter.notifyDataSetChanged();
                                                        finish();
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                Log.d("mfpDevice", "Parse json error");
                                            }
                                        } else {  //No printer found
                                            // A null device means nothing was found at that
                                            // address; the error is shown on the IP field and the
                                            // dialog stays open.
                                            showSearchPrinterNotFoundMessage();
                                        }
                                    }
                                });
                        mSearchJob.execute();
                    }
                });
                Button cancelButton = mDialogAddPrinterByIP.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(getResources().getColor(R.color.primary_color));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling during a search calls releaseCallback on the running job and
                        // forgets it before the dialog closes.
                        if (mSearchJob != null) {
                            mSearchJob.releaseCallback();
                            mSearchJob = null;
                        }
                        mDialogAddPrinterByIP.dismiss();
                    }
                });

                final EditText editText = mDialogAddPrinterByIP.findViewById(R.id.ip_address);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Enables Add only for non-empty input and greys it out otherwise;
                        // deleting the last character gives length 0 and disables it again.
                        if (s.length() == 0) {
                            addButton.setEnabled(false);
                            addButton.setTextColor(getResources().getColor(barcodescanner.xservices.nl.barcodescanner.R.color.result_minor_text));
                        } else {
                            addButton.setEnabled(true);
                            addButton.setTextColor(getResources().getColor(R.color.primary_color));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        });
        mDialogAddPrinterByIP.show();
        // Widens the shown dialog to the full screen width, with height fitted to its content.
        mDialogAddPrinterByIP.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens a confirmation dialog for one saved printer, filled with its name and IP when shown;
     * confirming deletes its row by id and refreshes the list.
     */
    protected void forgetPrinterItem(final KMMPPrintInfo printerInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AddManualPrinterActivity.this, R.style.DialogStyle);
        builder.setView(R.layout.dialog_forget_printer);
        builder.setPositiveButton(R.string.dialog_forget_printer, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        dialogForgetAddPrinterByIP = builder.create();
        dialogForgetAddPrinterByIP.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button deleteButton = dialogForgetAddPrinterByIP.getButton(AlertDialog.BUTTON_POSITIVE);
                deleteButton.setTextColor(getResources().getColor(R.color.primary_color));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Delete, reload and notify run in this order so the adapter sees the list
                        // without the removed row.
                        mSavePrinterManualToDB.deletePrinter(printerInfo.getId());
                        loadDataPrinterFromDB();
                        mAdapterListPrinter.notifyDataSetChanged();
                        dialogForgetAddPrinterByIP.dismiss();
                        // The title view is looked up again and hidden once the last saved printer
                        // is removed.
                        savedPrinterTitleLayout = findViewById(R.id.saved_printer_title_layout);
                        if (mPrinterInfoList.size() == 0) { //hide the saved printer text
                            savedPrinterTitleLayout.setVisibility(View.GONE);
                        }
                    }
                });
                Button cancelButton = dialogForgetAddPrinterByIP.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(getResources().getColor(R.color.primary_color));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogForgetAddPrinterByIP.dismiss();

                    }
                });
                TextView nameText = dialogForgetAddPrinterByIP.findViewById(R.id.name_printer_forget);
                nameText.setText(printerInfo.getPrinterName());
                TextView ipText = dialogForgetAddPrinterByIP.findViewById(R.id.conect_via_ip_printer);
                // The printer's IP is substituted into a formatted string resource.
                ipText.setText(getResources().getString(R.string.dialog_conect_via_printer, printerInfo.getPrinterIp()));
            }

        });
        dialogForgetAddPrinterByIP.show();
        dialogForgetAddPrinterByIP.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void loadDataPrinterFromDB() {
        Cursor cur = null;

        cur = mSavePrinterManualToDB.loadInfoPrinter();

        // Cleared before reading, so on a null or empty cursor callers see an empty list, and on a
        // read error only the rows added before it.
        mPrinterInfoList.clear();
        if (cur != null && cur.getCount() > 0) {
            try {
                if (cur.moveToFirst()) {
                    // Column indexes are looked up once and reused for every row.
                    int idColumn = cur.getColumnIndex(SavePrinterManualToDB.KEY_ID);
                    int printerNameColumn = cur.getColumnIndex(SavePrinterManualToDB.COLUMN_NAME_PRINTER);
                    int printerIpColumn = cur.getColumnIndex(SavePrinterManualToDB.COLUMN_IP_PRINTER);
                    do {
                        KMMPPrintInfo printInfo = new KMMPPrintInfo();
                        printInfo.setId(cur.getInt(idColumn));
                        printInfo.setPrinterName(cur.getString(printerNameColumn));
                        printInfo.setPrinterIp(cur.getString(printerIpColumn));
                        mPrinterInfoList.add(printInfo);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.d("Load info printer", "in exception");
            }
        } else {
            Log.d("Load data info printer", "is null");
        }
        // The cursor is closed after a read error too, since the catch does not rethrow.
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Puts the dialog into its busy state: hides the not-found text, shows the progress bar if the
     * layout has one, and locks the Add button and IP field until setLayoutStopSearchManual
     * reverses this.
     */
    private void setLayoutStartSearchManual() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialogAddPrinterByIP != null && mDialogAddPrinterByIP.isShowing()) {
                    EditText ipAddressText = mDialogAddPrinterByIP.findViewById(R.id.ip_address);
                    ProgressBar progress_add_printer = mDialogAddPrinterByIP.findViewById(R.id.progress_add_printer);
                    final Button addButton = mDialogAddPrinterByIP.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView notFoundText = mDialogAddPrinterByIP.findViewById(R.id.text_not_found);
                    notFoundText.setVisibility(View.GONE);
                    if (progress_add_printer != null) {
                        progress_add_printer.setVisibility(View.VISIBLE);
                    }
                    addButton.setEnabled(false);
                    addButton.setTextColor(getResources().getColor(barcodescanner.xservices.nl.barcodescanner.R.color.result_minor_text));
                    ipAddressText.setFocusableInTouchMode(true);
                    ipAddressText.setEnabled(false);
                }
            }
        });
    }

    /**
     * Undoes the busy state on the main thread; the isShowing guard covers results that arrive
     * after the dialog was cancelled or dismissed.
     */
    private void setLayoutStopSearchManual() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialogAddPrinterByIP != null && mDialogAddPrinterByIP.isShowing()) {
                    EditText ipAddressText = mDialogAddPrinterByIP.findViewById(R.id.ip_address);
                    ProgressBar progress_add_printer = mDialogAddPrinterByIP.findViewById(R.id.progress_add_printer);
                    final Button addButton = mDialogAddPrinterByIP.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (progress_add_printer != null) {
                        progress_add_printer.setVisibility(View.GONE);
                    }
                    addButton.setEnabled(true);
                    addButton.setTextColor(getResources().getColor(R.color.primary_color));
                    ipAddressText.setEnabled(true);
                }
            }
        });
    }

    /**
     * Shows the not-found message as an error on the IP field; does nothing if the dialog is no
     * longer showing.
     */
    private void showSearchPrinterNotFoundMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialogAddPrinterByIP != null && mDialogAddPrinterByIP.isShowing()) {
                    EditText ipAddressText = mDialogAddPrinterByIP.findViewById(R.id.ip_address);
                    ipAddressText.setError(getString(R.string.dialog_not_found_printer));
                }
            }
        });
    }

    /**
     * Builds a PrinterInfo for the print framework from device JSON with keys "ipAddr",
     * "deviceName" and "color". Returns null when KMMPPrintManager has no print service or when
     * parsing fails, since the exception is caught and only printed.
     */
    public PrinterInfo createPrinterInfo(String jsondevice) {
        PrinterInfo printerInfo = null;
        String deviceName = "";
        try {
            JSONObject json = new JSONObject(jsondevice);

            String printerIp = json.getString("ipAddr");
            kmmpPrintService = KMMPPrintManager.getInstance().getKMMPPrintService();
            if (kmmpPrintService != null) {

                // The local id is ID_PREFIX joined with the IP, so it depends on the address, not
                // on the device name.
                final String localId = ID_PREFIX + printerIp;
                PrinterId printerId = kmmpPrintService.generatePrinterId(localId);
                deviceName = json.getString("deviceName");

                PrinterInfo.Builder printerInfoBuilder = new PrinterInfo.Builder(printerId, deviceName, PrinterInfo.STATUS_IDLE);
                printerInfoBuilder.setDescription(printerIp);

                PrinterCapabilitiesInfo.Builder capabilitiesBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

                MediaSize mediaSizeA4 = MediaSize.ISO_A4;
                boolean isDefaultA4 = false;
                // Four paper sizes are offered; Letter is the only one flagged as default.
                capabilitiesBuilder.addMediaSize(mediaSizeA4, isDefaultA4);

                MediaSize mediaSizeLetter = MediaSize.NA_LETTER;
                boolean isDefaultLetter = true;
                capabilitiesBuilder.addMediaSize(mediaSizeLetter, isDefaultLetter);

                MediaSize mediaSizeA3 = MediaSize.ISO_A3;
                boolean isDefaultA3 = false;
                capabilitiesBuilder.addMediaSize(mediaSizeA3, isDefaultA3);

                MediaSize mediaSizeLegal = MediaSize.NA_LEGAL;
                boolean isDefaultLegal = false;
                capabilitiesBuilder.addMediaSize(mediaSizeLegal, isDefaultLegal);

                // A single 600x600 dpi resolution, which is also the default.
                Resolution defaultResolution = new Resolution("Default", "default resolution", 600, 600);
                boolean isDefaultDpi = true;
                capabilitiesBuilder.addResolution(defaultResolution, isDefaultDpi);

                // Color modes form a bit mask: monochrome is always in it, and when "color" is
                // true COLOR_MODE_COLOR is added and becomes the default; a missing "color" key
                // throws and the method returns null.
                int supportColorType = PrintAttributes.COLOR_MODE_MONOCHROME;
                int defaultColorType = PrintAttributes.COLOR_MODE_MONOCHROME;
                if (json.getBoolean("color")) {
                    supportColorType |= PrintAttributes.COLOR_MODE_COLOR;
                    defaultColorType = PrintAttributes.COLOR_MODE_COLOR;
                }

                capabilitiesBuilder.setColorModes(supportColorType, defaultColorType);

                int minMarginNorth = MIN_MARGIN_NORTH;
                int minMarginSouth = MIN_MARGIN_SOUTH;
                int minMarginWest = MIN_MARGIN_WEST;
                int minMarginEast = MIN_MARGIN_EAST;
                // Margins takes left, top, right, bottom, so north becomes the top edge: the
                // values passed are 118, 275, 118, 118.
                Margins minMargins = new Margins(minMarginWest, minMarginNorth, minMarginEast, minMarginSouth);
                capabilitiesBuilder.setMinMargins(minMargins);

                // setDuplexModes exists only from API 23 (M), so older devices get no duplex
                // options; here all three modes are allowed with one-sided printing as the
                // default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int duplexMode = PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                    int defaultDuplexMode = PrintAttributes.DUPLEX_MODE_NONE;
                    capabilitiesBuilder.setDuplexModes(duplexMode, defaultDuplexMode);
                }

                printerInfoBuilder.setCapabilities(capabilitiesBuilder.build());
                printerInfo = printerInfoBuilder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return printerInfo;
    }
}
