/*
 * Runs printer discovery for the print service. On start it removes the printers listed earlier in
 * the session and, when DPManager says to, posts a server entry built from DPManager's stored
 * JSON. It then starts one SearchJob per address saved through SavePrinterManualToDB, plus one to
 * the broadcast address. Each job reports back through onResult, which on the main thread turns
 * the device's JSON into a PrinterInfo, appends it to info, re-adds the whole list and records the
 * device with the service. Stopping cancels and forgets every running job and clears the service's
 * device list. Local ids are ID_PREFIX plus the address, so entries for one address share an id.
 */
package dalvolor.printingframework;

import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.dalvolor.mfp.DeviceManager;
import com.dalvolor.paragonserver.paragonserver.DPManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * KMMP Printer Discovery Session
 * It must implement the abstract PrintDiscoverySession
 * All the discovered printers are added to this session. Those printers need to return as a PrinterInfo object.
 */
public class KMMPPrinterDiscoverySession extends PrinterDiscoverySession implements SearchJob.SearchResultListener {

    /**
     * Minimum margins in mils (thousandths of an inch), passed as left, top, right, bottom: 0.275
     * inch at the top and 0.118 inch on each other side.
     */
    private final int MIN_MARGIN_NORTH = 275;
    private final int MIN_MARGIN_SOUTH = 118;
    private final int MIN_MARGIN_WEST = 118;
    private final int MIN_MARGIN_EAST = 118;
    /**
     * Prefix of every local printer id built here; the id is this prefix followed directly by the
     * device or server address.
     */
    public static final String ID_PREFIX = "KMMPPrintService_";



    /**
     * Target of the search that is always started, in addition to one search per saved address.
     */
    String BROAD_CAST_IP = "255.255.255.255";
    /**
     * Passed unchanged to every SearchJob this session creates.
     */
    String community = "public";
    String CANCEL_KEY = "cancelKey";
    public static String TAG = "KMMPPrinterDiscoverySession";
    private PrinterDiscoverySession mPrinterDiscoverySession;
    /**
     * PrinterInfo entries built in this session, in the order they were added; it grows with each
     * parsed device and with the server entry.
     */
    public ArrayList<PrinterInfo> info = new ArrayList<>();
    ArrayList<PrinterId> infoArrayListRemove = new ArrayList<PrinterId>();

    boolean isdDeviceManagerInitialized = true;
    DeviceManager deviceManager;

    /**
     * Devices reported to onResult in this session, including those whose JSON could not be turned
     * into a PrinterInfo.
     */
    private ArrayList<MfpDevice> mMfpDevices = new ArrayList<>();
    private MfpDevice savedMfpDevice = null;

    KMMPPrintService mKMPrintService;

    /**
     * Jobs started by configureSearchMode, kept so onStopPrinterDiscovery can cancel them.
     */
    private List<SearchJob> searchingJobs = new ArrayList<SearchJob>();

    /**
     * The service supplies the contexts, printer id generation and shared device lists; start and
     * stop use it without a null check.
     */
    public KMMPPrinterDiscoverySession(KMMPPrintService service) {
        Log.d(TAG, " called KMMPPrinterDiscoverySession ");
        mKMPrintService = service;
    }

    // Once application is open it will search for the KM printer automatically.
    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Log.d(TAG, " called onStartPrinterDiscovery ");

        // when search starts again, the previously added printers are removed first
        // so the same printer ip is not listed twice
        List<PrinterInfo> printerInfos = getPrinters();

        // Each current printer is removed through its own one-element id list.
        for(PrinterInfo printerInfo : printerInfos) {
            List<PrinterId> printerIds = new ArrayList<>();
            printerIds.add(printerInfo.getId());
            removePrinters(printerIds);
        }

        // if paragon server is used, add it to the list first
        if(DPManager.getUseParagon(mKMPrintService.getApplicationContext()))
        {
            // The stored JSON is read now, on the calling thread; only parsing and listing happen
            // in the posted task.
            final String paragonJson = DPManager.getServerInformation(mKMPrintService.getApplicationContext());
            // The server entry is built and added on the main thread, so it appears only after
            // this method has returned.
            Handler mainHandler = new Handler(mKMPrintService.getBaseContext().getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {


                        // Parse errors are caught and logged inside createServerInfo, which then
                        // returns null instead of throwing; no server is listed then.
                        PrinterInfo serverInfo = createServerInfo(paragonJson);
                        if (serverInfo != null) {
                            info.add(serverInfo);

                            addPrinters(info);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        // search saved printers and broadcast search
        configureSearchMode();


    }

    @Override
    public void onStopPrinterDiscovery() {
        // Clears the service's shared list, not this session's mMfpDevices.
        mKMPrintService.mMfpDevices.clear();

        for (SearchJob searchJob:searchingJobs){
            searchJob.cancel();
        }
        // Emptied so a later start tracks only the jobs it creates.
        searchingJobs.clear();




        Log.d(TAG, " called onStopPrinterDiscovery ");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        // Only logs the call; the listed printers are not changed here.
        Log.d(TAG, " called onValidatePrinters ");
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, " called onStartPrinterStateTracking :"+printerId.getLocalId());
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId)
    {
        Log.d(TAG, " called onStopPrinterStateTracking :"+printerId.getLocalId());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " called onDestroy ");
        mKMPrintService.mMfpDevices.clear();
    }

    // Build the PrinterInfo of a discovered printer from its device info json.
    public PrinterInfo createPrinterInfo(String deviceInfoJson) throws Exception {


        PrinterInfo.Builder builder;
        PrinterCapabilitiesInfo.Builder capabilities;
        PrinterInfo printerInfo = null;
        try {
            // Requires the keys "ipAddr", "deviceName" and "color"; a missing key or bad JSON
            // throws, is caught below and yields null.
            JSONObject json = new JSONObject(deviceInfoJson);
            String ipAddr = json.getString("ipAddr");

            // Without the service no id can be generated, and null is returned.
            if(mKMPrintService != null){

                String localId = ID_PREFIX + ipAddr;
                PrinterId printerId = mKMPrintService.generatePrinterId(localId);

                String printerName = json.getString("deviceName");

                builder = new PrinterInfo.Builder(printerId, printerName, PrinterInfo.STATUS_IDLE);

                // the description is shown in the search result ui, so only the ip address is set
                builder.setDescription(ipAddr);

                // Add a KMCapabilities builder
                capabilities = new PrinterCapabilitiesInfo.Builder(printerId);
                // default media information
                    capabilities.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                    // Letter is the default media; A4, A3 and Legal are also offered.
                    capabilities.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                    capabilities.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                    capabilities.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
                // A single 600x600 dpi resolution, marked as the default.
                capabilities.addResolution(new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true);

                // A device reporting color offers both modes with color as default; otherwise
                // monochrome is the only mode.
                if(json.getBoolean("color")){
                    capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
                }
                else {
                    capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                }

                capabilities.setMinMargins(new PrintAttributes.Margins(MIN_MARGIN_WEST,MIN_MARGIN_NORTH,MIN_MARGIN_EAST,MIN_MARGIN_SOUTH));
                // Duplex modes are only set on API 23 and later, where setDuplexModes exists;
                // older builds list none.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    capabilities.setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE,  PrintAttributes.DUPLEX_MODE_NONE);
                }
                builder.setCapabilities(capabilities.build());
                printerInfo = builder.build();


            }


        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller sees null instead of an
            // exception.
            Log.d(TAG, "Device found : "+ e.getMessage() + e.toString());
            e.printStackTrace();

        }

        return  printerInfo;
    }



    /**
     * Builds the server entry from the keys "serverAddress" and "displayName", with the same
     * media, resolution, margin and duplex settings as createPrinterInfo. Color is always offered
     * and is the default. Any parse failure is logged and null is returned.
     */
    public PrinterInfo createServerInfo(String deviceInfoJson) throws Exception {


        PrinterInfo.Builder builder;
        PrinterCapabilitiesInfo.Builder capabilities;
        PrinterInfo printerInfo = null;
        try {
            JSONObject json = new JSONObject(deviceInfoJson);
            String ipAddr = json.getString("serverAddress");

            if(mKMPrintService != null){

                String localId = ID_PREFIX + ipAddr;
                PrinterId printerId = mKMPrintService.generatePrinterId(localId);

                String displayName = json.getString("displayName");

                // An empty display name, e.g. "", is replaced by a fixed name so the entry still
                // has a visible label.
                if(displayName.isEmpty()) displayName = "Dispatcher Paragon Server";

                builder = new PrinterInfo.Builder(printerId, displayName, PrinterInfo.STATUS_IDLE);


                builder.setDescription(ipAddr);

                // Add a KMCapabilities builder
                capabilities = new PrinterCapabilitiesInfo.Builder(printerId);
                // default media information
                capabilities.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                capabilities.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                capabilities.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                capabilities.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
                capabilities.addResolution(new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true);


                capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);

                capabilities.setMinMargins(new PrintAttributes.Margins(MIN_MARGIN_WEST,MIN_MARGIN_NORTH,MIN_MARGIN_EAST,MIN_MARGIN_SOUTH));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    capabilities.setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE,  PrintAttributes.DUPLEX_MODE_NONE);
                }
                builder.setCapabilities(capabilities.build());
                printerInfo = builder.build();


            }


        } catch (Exception e) {
            Log.d(TAG, "Device found : "+ e.getMessage() + e.toString());
            e.printStackTrace();

        }

        return  printerInfo;
    }

    /**
     * Collects the saved addresses first, then starts one job per address and finally the
     * broadcast job; each job reports to this session and is tracked in searchingJobs.
     */
    private void configureSearchMode() {


        Cursor cursor = new SavePrinterManualToDB(mKMPrintService).loadInfoPrinter();
        ArrayList<String> printerIps = new ArrayList<>();

        // A null or empty cursor skips straight to the broadcast search.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    // The column index is looked up once and reused for every row.
                    int index = cursor.getColumnIndex(SavePrinterManualToDB.COLUMN_IP_PRINTER);
                    do {
                        String printerip = cursor.getString(index);
                        printerIps.add(printerip);
                    } while (cursor.moveToNext());
                }
            }catch (Exception e){
                // On a read error the addresses collected so far are still searched.
                Log.d("Load info printer","in exception");
            }
            // A stored address that appears twice gets two jobs.
            for(String ip:printerIps){
                SearchJob savedPrinterSearch = new SearchJob(mKMPrintService,ip, community, this);
                savedPrinterSearch.execute();
                searchingJobs.add(savedPrinterSearch);
            }
        }
        if (cursor != null) {
            // Closed whether or not any row was read.
            cursor.close();
        }
        // The broadcast search runs even when no printer is saved.
        SearchJob broadcastSearch = new SearchJob(mKMPrintService,BROAD_CAST_IP, community, this);
        broadcastSearch.execute();
        searchingJobs.add(broadcastSearch);

    }


    // called for each search result
    @Override
    public void onResult(final MfpDevice mfpDevice)
    {
        // A null result means a job found no device; it is only logged.
        if(mfpDevice==null){
            Log.d(TAG,"Device not found");
            return;
        }


        Log.d(TAG, "Device Info in Session Discovery: " + mfpDevice.localId);
        try {

            if(Looper.myLooper() != Looper.getMainLooper()){
                    // Results arriving on a worker thread are handed to the main thread, where
                    // addPrinters is called.
                    Handler mainHandler = new Handler(mKMPrintService.getBaseContext().getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                PrinterInfo printerInfo;
                                // Built from the device's mibInfoJsonString; null when that JSON
                                // lacks a required key or is not valid.
                                printerInfo = createPrinterInfo(mfpDevice.mibInfoJsonString);

                                // The device is recorded even when no PrinterInfo could be built.
                                mMfpDevices.add(mfpDevice);
                                // the whole list is added again every time a printer is discovered;
                                // a device whose info did not parse is not listed
                                if (printerInfo != null) {
                                    info.add(printerInfo);
                                    addPrinters(info);
                                }
                                // The device is given to the service both through addMfpDevices
                                // and by adding it to the service's mMfpDevices list, which stop
                                // and destroy clear.
                                mKMPrintService.addMfpDevices(mfpDevice);
                                mKMPrintService.mMfpDevices.add(mfpDevice);

                            } catch (Exception e) {
                            }
                        }
                    });

            }


        } catch (Exception e) {
            Log.d(TAG, "Device found : " + e.getMessage() + e.toString());
            e.printStackTrace();
        }

    }

}
