/*
 * Checks under Robolectric that the Logger plugin, once initialized with a tag, appends its
 * messages to a file under the log root that StorageManager reports.
 */
package com.dalvolor.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerProxyTest {

    @Test
    public void writeAppendsToTheLogInTheLogRoot() throws Exception {
        MainActivity activity = Plugins.launch();
        CordovaPlugin storage = Plugins.get(activity, "StorageManager");
        Plugins.call(storage, "initialize", "{}");
        // StorageManager is initialized first, then asked for the log root path, which comes back
        // as a plain string.
        File logRoot = new File(Plugins.call(storage, "getLogFileRootPath"));

        CordovaPlugin logger = Plugins.get(activity, "Logger");
        assertEquals(0, new JSONObject(Plugins.call(logger, "initialize", "MobilePrint")).getInt("errorCode"));
        // No answer is awaited, so the line has to be on disk by the time execute returns for the
        // read below to see it.
        logger.execute("write", new JSONArray().put("printed 3 pages"), new Plugins.Callback());

        StringBuilder log = new StringBuilder();
        // Every file under the root is concatenated, so the check does not depend on the log
        // file's name.
        for (File file : logRoot.listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        assertTrue(log.toString(), log.toString().contains("[MobilePrint] printed 3 pages\n"));
    }
}
