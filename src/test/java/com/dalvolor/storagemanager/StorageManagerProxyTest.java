/*
 * Robolectric tests that drive the StorageManager Cordova plugin through the Plugins helpers: each
 * test launches the activity, looks up the plugin and expects initialize to answer errorCode 0
 * before any other call. The tests check where the log and temp roots sit, how temp folders are
 * named after the current day number, that deletion stays inside the temp root, which old entries
 * cleaning removes, and that a running async job can be cancelled.
 */
package com.dalvolor.storagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerProxyTest {

    private MainActivity activity;
    private CordovaPlugin storage;

    @Before
    public void initialize() throws Exception {
        activity = Plugins.launch();
        storage = Plugins.get(activity, "StorageManager");
        // Every test depends on this passing, so a plugin that fails to initialize fails all tests
        // here rather than one.
        assertEquals(0, new JSONObject(Plugins.call(storage, "initialize", "{}")).getInt("errorCode"));
    }

    /**
     * Asks the plugin for a fresh temp folder and turns the "Path" field of its JSON answer into a
     * File, after checking errorCode is 0.
     */
    private File createTempFolder() throws Exception {
        JSONObject result = new JSONObject(Plugins.call(storage, "createTempFolder"));
        assertEquals(0, result.getInt("errorCode"));
        return new File(result.getString("Path"));
    }

    /**
     * Whole days since the epoch, by integer division of milliseconds by 86,400,000, so
     * 172,800,000 ms gives 2; the temp folder names are checked against this number.
     */
    private static long today() {
        return System.currentTimeMillis() / 86400000L;
    }

    @Test
    public void rootsAndTempFolders() throws Exception {
        File external = activity.getExternalFilesDir(null);
        assertEquals(new File(external, "log").getAbsolutePath(), Plugins.call(storage, "getLogFileRootPath"));

        File folder = createTempFolder();
        assertTrue(folder.isDirectory());
        assertEquals(new File(external, "kmpftemp"), folder.getParentFile());
        // The folder name must begin with today's day number and a dash, for example "20000-"
        // followed by any suffix.
        assertTrue(folder.getName(), folder.getName().startsWith(today() + "-"));
        // The plugin answers the strings "1" or "0", not a boolean; appending "x" gives a path
        // that does not exist.
        assertEquals("1", Plugins.call(storage, "isTempFileExisting", folder.getPath()));
        assertEquals("0", Plugins.call(storage, "isTempFileExisting", folder.getPath() + "x"));
    }

    @Test
    public void deleteTouchesOnlyFilesInsideTheTempRoot() throws Exception {
        File inside = new File(createTempFolder(), "page.jpg");
        assertTrue(inside.createNewFile());
        File outside = new File(activity.getExternalFilesDir(null), "keep.jpg");
        assertTrue(outside.createNewFile());
        // Two levels up from the temp folder is the external files directory (temp folder, then
        // kmpftemp, then the root), so this path names the same keep.jpg as outside and must not
        // be deleted through it.
        File sneaky = new File(inside.getParentFile(), "../../keep.jpg");

        Plugins.Callback callback = new Plugins.Callback();
        // The arguments are a JSON array of paths followed by true; the test then expects the
        // emptied temp folder itself to be gone as well.
        storage.execute("deleteTempFiles", new JSONArray().put(new JSONArray()
                .put(inside.getPath()).put(outside.getPath()).put(sneaky.getPath())).put(true), callback);
        callback.await(2); // the second answer comes when the deletion has run
        assertFalse(inside.exists());
        assertFalse(inside.getParentFile().exists());
        assertTrue(outside.exists());
    }

    @Test
    public void cleanRemovesOnlyFoldersOlderThanADay() throws Exception {
        File root = createTempFolder().getParentFile();
        // Names follow the "<day number>-<suffix>" form: two days back for old, one day back for
        // yesterday, no day prefix for unnamed, and nine days back for a plain file rather than a
        // folder.
        File old = new File(root, (today() - 2) + "-old");
        File yesterday = new File(root, (today() - 1) + "-yesterday");
        File unnamed = new File(root, "unnamed");
        File plainFile = new File(root, (today() - 9) + "-file");
        assertTrue(new File(old, "sub").mkdirs() && yesterday.mkdir() && unnamed.mkdir() && plainFile.createNewFile());
        new File(old, "sub/a.pdf").createNewFile();

        // The call answers "0" at once while the removal goes on afterwards, hence the polling
        // loop below, which waits at most 100 × 50 ms = 5 s.
        assertEquals("0", Plugins.call(storage, "cleanOldTempFiles"));
        for (int i = 0; i < 100 && (old.exists() || unnamed.exists()); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());
        assertFalse(unnamed.exists());
        // A folder from one day back is kept, and so is a file, however old its name says it is.
        assertTrue(yesterday.exists());
        assertTrue(plainFile.exists());
    }

    @Test
    public void sampleAsyncMethodAnswersOrIsCancelled() throws Exception {
        // A job called synchronously, with no cancel, ends with errorCode 0.
        assertEquals("{\"errorCode\":0}", Plugins.call(storage, "sampleAsyncMethod", "job-1"));

        Plugins.Callback callback = new Plugins.Callback();
        storage.execute("sampleAsyncMethod", new JSONArray().put("job-2"), callback);
        // The pause gives job-2 time to start, so the cancel below hits a running job.
        Thread.sleep(500);
        assertTrue(storage.execute("cancel", new JSONArray().put("job-2"), new Plugins.Callback()));
        long start = System.currentTimeMillis();
        // The cancelled job's first answer is errorCode 2, and it must arrive within a second of
        // the cancel.
        assertEquals("{\"errorCode\":2}", callback.message(1));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
