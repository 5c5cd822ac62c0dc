package dalvolor.printingframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;

import com.dalvolor.paragonserver.paragonserver.DPManager;
import com.dalvolor.stubs.ParagonStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMMPPrintServiceTest {

    private static final byte[] PDF = "%PDF-1.4 print service test".getBytes();
    private KMMPPrintService service;
    private KMMPPrinterDiscoverySession session;
    private final Spooler spooler = new Spooler();

    @Before
    public void create() {
        service = Robolectric.buildService(KMMPPrintService.class).create().get();
        session = (KMMPPrinterDiscoverySession) service.onCreatePrinterDiscoverySession();
    }

    private List<String> printerIds() {
        List<String> ids = new ArrayList<>();
        for (PrinterInfo printer : session.getPrinters()) {
            ids.add(printer.getId().getLocalId() + "=" + printer.getName());
        }
        return ids;
    }

    /** The saved MFP at 127.0.0.1, found by discovery as the print UI starts it. */
    private void discoverSavedPrinter() {
        new SavePrinterManualToDB(service).insertPrinter(new KMMPPrintInfo(0, "Office", "127.0.0.1"));
        session.onStartPrinterDiscovery(Collections.emptyList());
        Spooler.waitFor(() -> printerIds().contains("KMMPPrintService_127.0.0.1=MFP 127.0.0.1"));
    }

    private void useParagon(String password) throws Exception {
        DPManager.setUseParagon(true, service);
        DPManager.setServerInformation(new JSONObject().put("displayName", "Paragon").put("serverAddress", "127.0.0.2")
                .put("userName", "alice").put("password", password), service);
    }

    private static byte[] spooled(File spool) throws Exception {
        File[] files = spool.listFiles();
        return files == null || files.length == 0 ? null : Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void discoveryShowsSavedPrintersAndTheParagonServer() throws Exception {
        useParagon("s3cret");
        discoverSavedPrinter();
        assertTrue(printerIds().toString(), printerIds().contains("KMMPPrintService_127.0.0.2=Paragon"));
        // The stand-in MFP reports "color": true, so colour is offered and is the default.
        PrinterCapabilitiesInfo capabilities = null;
        for (PrinterInfo printer : session.getPrinters()) {
            if (printer.getName().equals("MFP 127.0.0.1")) {
                capabilities = printer.getCapabilities();
            }
        }
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, capabilities.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, capabilities.getDefaults().getColorMode());

        session.onStopPrinterDiscovery();
        assertTrue(service.mMfpDevices.isEmpty());
    }

    @Test
    public void stoppedDiscoveryDoesNotSearchAgain() {
        new SavePrinterManualToDB(service).insertPrinter(new KMMPPrintInfo(0, "Office", "127.0.0.1"));
        session.onStartPrinterDiscovery(Collections.emptyList());
        session.onStopPrinterDiscovery();
        long end = System.currentTimeMillis() + 1000;
        Spooler.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(new ArrayList<String>(), printerIds());
        assertTrue(service.mMfpDevices.isEmpty());
    }

    @Test
    public void jobReachesTheMfpAndCompletes() throws Exception {
        discoverSavedPrinter();
        File spool = new File(service.getFilesDir(), "mfp/spool");
        PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.1"), PDF,
                new JSONObject().put("userAuthentication", "KMPF_VID_PRINT_PUNCH_OFF").put("userAuthentication_username", "bob")
                        .put("userAuthentication_password", "pw").put("accountAuthentication", "KMPF_VID_PRINT_PUNCH_OFF")
                        .put("inputTray", "KMPF_VID_PRINT_FEED_TRAY_2").put("staple", "KMPF_VID_PRINT_STAPLE_OFF")
                        .put("Punch", "KMPF_VID_PRINT_PUNCH_OFF").put("printRange", "KMPF_VID_PRINT_PUNCH_OFF")
                        .put("Collate", "KMPF_VID_PRINT_PUNCH_AUTO").put("Offset", "KMPF_VID_PRINT_PUNCH_OFF").toString());
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.finalState(job));
        assertArrayEquals(PDF, spooled(spool));
    }

    @Test
    public void jobFailsWithTheMessageWhenTheDeviceAnswersAnError() throws Exception {
        discoverSavedPrinter();
        PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.1"), new byte[0], null);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.finalState(job));
        assertEquals("Printing failed.", spooler.messages.get(job.getId()));
    }

    @Test
    public void twoJobsQueuedTogetherBothComplete() throws Exception {
        // An address no other test prints to, so its device info is not cached yet.
        new SavePrinterManualToDB(service).insertPrinter(new KMMPPrintInfo(0, "Lab", "127.0.0.3"));
        session.onStartPrinterDiscovery(Collections.emptyList());
        Spooler.waitFor(() -> printerIds().contains("KMMPPrintService_127.0.0.3=MFP 127.0.0.3"));
        PrinterId printer = service.generatePrinterId("KMMPPrintService_127.0.0.3");
        spooler.label = "first.pdf";
        PrintJob first = spooler.queue(service, printer, PDF, null);
        spooler.label = "second.pdf";
        PrintJob second = spooler.queue(service, printer, PDF, null);
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.finalState(first));
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.finalState(second));
    }

    @Test
    public void jobFailsWhenItsTempFileCannotBeMade() throws Exception {
        discoverSavedPrinter();
        // A plain file where the per-job folders go.
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + service.getPackageName() + "/files");
        files.getParentFile().mkdirs();
        assertTrue(files.createNewFile());
        try {
            PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.1"), PDF, null);
            assertEquals(PrintJobInfo.STATE_FAILED, spooler.finalState(job));
            assertEquals("Printing failed.", spooler.messages.get(job.getId()));
        } finally {
            files.delete();
        }
    }

    @Test
    public void jobForAPrinterThatIsNeitherFoundNorTheServerFails() throws Exception {
        useParagon("s3cret");
        PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.9"), PDF, null);
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.finalState(job));
        assertEquals("Printing failed.", spooler.messages.get(job.getId()));
    }

    @Test
    public void cancelStopsTheRunningJob() throws Exception {
        discoverSavedPrinter();
        File spool = new File(service.getFilesDir(), "mfp/spool");
        File temp = new File(Environment.getExternalStorageDirectory(), "Android/data/" + service.getPackageName() + "/files");
        PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.1"), PDF, null);
        Spooler.waitFor(() -> temp.list() != null && temp.list().length > 0);
        service.onRequestCancelPrintJob(job);
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.finalState(job));
        Thread.sleep(500);
        assertEquals(null, spooled(spool));
    }

    @Test
    public void jobForTheParagonServerIsUploaded() throws Exception {
        useParagon("s3cret");
        try (ParagonStandIn server = new ParagonStandIn("127.0.0.2", 8050, "alice", "s3cret")) {
            PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.2"), PDF, null);
            assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.finalState(job));
            assertArrayEquals(PDF, server.jobs.get(0).document);
            assertEquals("two-sided-long-edge", server.jobs.get(0).attributes.get("sides"));

            useParagon("wrong");
            PrintJob refused = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.2"), PDF, null);
            assertEquals(PrintJobInfo.STATE_FAILED, spooler.finalState(refused));
            assertEquals("Printing failed.", spooler.messages.get(refused.getId()));
        }
    }

    @Test
    public void jobWhoseLabelHoldsASlashIsUploaded() throws Exception {
        useParagon("s3cret");
        try (ParagonStandIn server = new ParagonStandIn("127.0.0.2", 8050, "alice", "s3cret")) {
            spooler.label = "2024/05 report.pdf";
            PrintJob job = spooler.queue(service, service.generatePrinterId("KMMPPrintService_127.0.0.2"), PDF, null);
            assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.finalState(job));
            assertArrayEquals(PDF, server.jobs.get(0).document);
        }
    }
}
