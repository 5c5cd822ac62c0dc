package dalvolor.printingframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's print spooler for the print service: it queues jobs, hands over their
 * documents and keeps the states and messages the service sets.
 */
final class Spooler {

    final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    final Map<PrintJobId, byte[]> documents = new HashMap<>();
    final Map<PrintJobId, String> messages = new HashMap<>();
    /** The label (document name) of the jobs queued next. */
    String label = "report.pdf";

    private final IPrintServiceClient client = (IPrintServiceClient) Proxy.newProxyInstance(
            IPrintServiceClient.class.getClassLoader(), new Class<?>[] {IPrintServiceClient.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getPrintJobInfo":
                        return jobs.get(args[0]);
                    case "setPrintJobState":
                        jobs.get(args[0]).setState((Integer) args[1]);
                        messages.put((PrintJobId) args[0], (String) args[2]);
                        return true;
                    case "writePrintJobData":
                        try (FileOutputStream out = new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor())) {
                            out.write(documents.get(args[1]));
                        }
                        return null;
                    default:
                        return method.getReturnType() == boolean.class ? false : null;
                }
            });

    /** Hands a job for printer to the service, as the system does once the user prints. */
    PrintJob queue(KMMPPrintService service, PrinterId printer, byte[] pdf, String advancedOptions) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(label);
        info.setPrinterId(printer);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setPages(new PageRange[] {PageRange.ALL_PAGES});
        info.setAttributes(new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder(label).build());
        if (advancedOptions != null) {
            Bundle options = new Bundle();
            options.putString(KMPrintJob.ADVANCED_OPTIONS_KEY, advancedOptions);
            info.setAdvancedOptions(options);
        }
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        Constructor<PrintJob> constructor = PrintJob.class.getDeclaredConstructor(
                Context.class, PrintJobInfo.class, IPrintServiceClient.class);
        constructor.setAccessible(true);
        PrintJob job = constructor.newInstance(service, info, client);
        service.onPrintJobQueued(job);
        return job;
    }

    /** Waits until the job is completed, failed or cancelled, and returns its state. */
    int finalState(PrintJob job) {
        waitFor(() -> {
            int state = jobs.get(job.getId()).getState();
            return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                    || state == PrintJobInfo.STATE_CANCELED;
        });
        return jobs.get(job.getId()).getState();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
