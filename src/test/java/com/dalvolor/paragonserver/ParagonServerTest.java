package com.dalvolor.paragonserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Plugins;
import com.dalvolor.stubs.ParagonStandIn;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ParagonServerTest {

    private static final String URL = "https://127.0.0.2:8050/ipp/print";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ParagonStandIn server;
    private CordovaPlugin paragon;

    @Before
    public void start() throws Exception {
        server = new ParagonStandIn("127.0.0.2", 8050, "alice", "s3cret");
        paragon = Plugins.get(Plugins.launch(), "ParagonServer");
    }

    @After
    public void stop() {
        server.close();
    }

    private PluginResult answer(String action, Object... args) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        // The varargs become the argument array in their order, so the booleans stay booleans.
        assertTrue(paragon.execute(action, new JSONArray(args), callback));
        return callback.await(1);
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns the status as an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void discoverReachesTheServerOrReportsConnectError() throws Exception {
        assertAnswer(PluginResult.Status.OK, "200", answer("discover", URL));
        // An address with nothing to answer gives ERROR with message "1".
        assertAnswer(PluginResult.Status.ERROR, "1", answer("discover", "https://127.0.0.2:1/"));
    }

    @Test
    public void discoverRefusesACertificateThatNamesOtherHosts() throws Exception {
        ParagonStandIn other = new ParagonStandIn("127.0.0.3", 8050, "alice", "s3cret");
        try {
            assertAnswer(PluginResult.Status.ERROR, "1", answer("discover", "https://127.0.0.3:8050/"));
        } finally {
            other.close();
        }
    }

    @Test
    public void discoverAnswersAgainAfterACancel() throws Exception {
        assertAnswer(PluginResult.Status.OK, "200", answer("discover", URL));
        // cancelDiscover gets its own callback, and the next discover must still answer normally.
        assertTrue(paragon.execute("cancelDiscover", new JSONArray(), new Plugins.Callback()));
        assertAnswer(PluginResult.Status.OK, "200", answer("discover", URL));
    }

    @Test
    public void loginChecksTheCredentials() throws Exception {
        assertAnswer(PluginResult.Status.OK, "200", answer("login", URL, "alice:s3cret"));
        assertAnswer(PluginResult.Status.ERROR, "401", answer("login", URL, "alice:wrong"));
        // No login, good or bad, queues a print job.
        assertTrue(server.jobs.isEmpty());
    }

    @Test
    public void uploadSendsTheDocumentWithItsSettings() throws Exception {
        File pdf = dir.newFile("report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 quarterly report".getBytes("UTF-8"));
        assertAnswer(PluginResult.Status.OK, "200",
                answer("upload", URL, "alice:s3cret", "report.pdf", pdf.toURI().toString(), false, true));
        ParagonStandIn.Job job = server.jobs.get(0);
        assertEquals("report.pdf", job.name);
        assertEquals("two-sided-long-edge", job.attributes.get("sides"));
        assertEquals("monochrome", job.attributes.get("print-color-mode"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), job.document);

        assertAnswer(PluginResult.Status.ERROR, "2",
                answer("upload", URL, "alice:s3cret", "gone.pdf", new File(dir.getRoot(), "gone.pdf").getPath(), true, false));
    }

    @Test
    public void cancelUploadStopsTheAnswer() throws Exception {
        server.answerDelayMs = 1500;
        File pdf = dir.newFile("long.pdf");
        Files.write(pdf.toPath(), new byte[200000]);
        Plugins.Callback upload = new Plugins.Callback();
        paragon.execute("upload", new JSONArray().put(URL).put("alice:s3cret").put("long.pdf")
                .put(pdf.getPath()).put(true).put(false), upload);
        // Waits up to 2 s, 100 rounds of 20 ms, for the job to reach the server, so the cancel
        // comes during the answer delay.
        for (int i = 0; i < 100 && server.jobs.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(paragon.execute("cancelUpload", new JSONArray(), new Plugins.Callback()));
        // Sleeps past the 1.5 s delay, so a late answer would have arrived by now.
        Thread.sleep(2000);
        Plugins.Callback idle = new Plugins.Callback();
        // Another action is run and awaited before the check, so a result the upload still posted
        // would already be in place.
        paragon.execute("getUseParagon", new JSONArray(), idle);
        idle.await(1);
        // After a cancel, the upload's callback gets no result at all, neither success nor error.
        assertTrue(upload.results.isEmpty());
    }

    @Test
    public void settingsAreKept() throws Exception {
        // The use flag starts off, answered as "0".
        assertAnswer(PluginResult.Status.OK, "0", answer("getUseParagon"));
        assertTrue(paragon.execute("setUseParagon", new JSONArray().put(true), new Plugins.Callback()));
        assertAnswer(PluginResult.Status.OK, "1", answer("getUseParagon"));

        JSONObject info = new JSONObject().put("displayName", "Floor 3").put("serverAddress", "127.0.0.2")
                .put("userName", "alice").put("password", "s3cret");
        assertAnswer(PluginResult.Status.OK, "1", answer("setParagonInformation", info));
        JSONObject kept = new JSONObject(Plugins.call(paragon, "getParagonInformation"));
        // The information comes back as the same JSON, with the password and the keys in the same
        // order.
        assertEquals(info.toString(), kept.toString());
    }
}
