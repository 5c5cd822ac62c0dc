package com.dalvolor.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;
import com.dalvolor.smb.smb.db.SmbDB;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.dalvolor.smb.smb.smb.SMBAuthentication;
import com.google.gson.Gson;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.stream.Stream;

/** Against the Samba server that src/test/samba/start-smbd.sh starts (the build runs it). */
@RunWith(RobolectricTestRunner.class)
public class SMBProxyTest {

    /** The folder of share "share" on disk, as src/test/samba/smb.conf names it. */
    private static final File SHARE = new File("/tmp/mobileprint-smb/share");
    /**
     * Paths in listings are built from this URL, with a trailing slash on folders.
     */
    private static final String URL = "smb://127.0.0.1:4450/share/";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MainActivity activity;
    private CordovaPlugin smb;

    @Before
    public void start() throws Exception {
        // Reverse path order puts children before their parent folders, so each folder is already
        // empty when it is deleted; the share folder itself is kept.
        try (Stream<Path> files = Files.walk(SHARE.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(SHARE.toPath())).forEach(p -> p.toFile().delete());
        }
        activity = Plugins.launch();
        smb = Plugins.get(activity, "SMB");
    }

    /**
     * Only mpsmb-pass logs in on the server; the tests pass another password to get a failed
     * login.
     */
    private static JSONObject account(String password) throws Exception {
        return new JSONObject().put("displayName", "Office").put("serverAddress", "127.0.0.1:4450")
                .put("rootFolderName", "share").put("domainName", "").put("userName", "mpsmb")
                .put("password", password).put("isDomainEnable", false);
    }

    private Plugins.Callback answers(String action, Object... args) throws Exception {
        Plugins.Callback callback = new Plugins.Callback();
        assertTrue(smb.execute(action, new JSONArray(args), callback));
        return callback;
    }

    private static void assertAnswer(PluginResult.Status status, String message, Plugins.Callback answers) throws Exception {
        assertEquals(status.ordinal(), answers.await(1).getStatus());
        assertEquals(message, answers.message(1));
    }

    /** Waits for the upload threads still running, as a user's next upload comes after them. */
    private static void awaitUploadThreads() throws InterruptedException {
        // Joins each thread that has a frame from SMBAuthentication or a class nested in it,
        // waiting up to 20 s for each; startsWith also matches nested names, which carry a '$'.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(SMBAuthentication.class.getName())) {
                    thread.join(20000);
                    break;
                }
            }
        }
    }

    /** Browses as the app does; the entries come back as the app passes them to the other actions. */
    private JSONArray connect(String folder) throws Exception {
        // Logs in with the working password; the folder "" lists the share's root.
        return new JSONArray(Plugins.call(smb, "connect", account("mpsmb-pass"), false, folder));
    }

    private static JSONObject entry(JSONArray listing, String name) throws Exception {
        for (int i = 0; i < listing.length(); i++) {
            if (listing.getJSONObject(i).getString("name").equals(name)) {
                return listing.getJSONObject(i);
            }
        }
        // Fails with the whole listing in the message when the name is absent.
        throw new AssertionError(name + " not in " + listing);
    }

    private static byte[] put(File root, String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the bytes depend only on the size: files written with different
        // sizes differ, and that is how the clash tests tell which copy landed where.
        new Random(size).nextBytes(data);
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private static byte[] read(File root, String path) throws Exception {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    @Test
    public void coolMethodEchoes() throws Exception {
        assertAnswer(PluginResult.Status.OK, "hello", answers("coolMethod", "hello"));
        // An empty string is refused with this message.
        assertAnswer(PluginResult.Status.ERROR, "Expected one non-empty string argument.", answers("coolMethod", ""));
    }

    @Test
    public void accountsAreCheckedStoredUpdatedAndDeleted() throws Exception {
        // Creating an account with a wrong password gets this message, and nothing is stored, as
        // the next line checks.
        assertAnswer(PluginResult.Status.ERROR, "User already exits!", answers("updateAccount", account("wrong"), true));
        assertEquals("[]", Plugins.call(smb, "getAccounts"));
        // A root folder with a subfolder in it is refused with "Error".
        assertAnswer(PluginResult.Status.ERROR, "Error",
                answers("updateAccount", account("mpsmb-pass").put("rootFolderName", "share/docs"), true));

        JSONArray created = new JSONArray(Plugins.call(smb, "updateAccount", account("mpsmb-pass"), true));
        JSONObject stored = created.getJSONObject(0);
        assertEquals(1, created.length());
        assertEquals("127.0.0.1:4450", stored.getString("serverAddress"));
        // isDomainEnable false comes back as useDomain "fail".
        assertEquals("fail", stored.getString("useDomain"));
        // The same account a second time is refused.
        assertAnswer(PluginResult.Status.ERROR, "User already exits!", answers("updateAccount", account("mpsmb-pass"), true));

        // With the stored id and false as the flag, the call updates that account rather than
        // adding a new one.
        JSONObject renamed = account("mpsmb-pass").put("id", stored.getInt("id")).put("displayName", "Floor 3");
        JSONArray updated = new JSONArray(Plugins.call(smb, "updateAccount", renamed, false));
        assertEquals(1, updated.length());
        assertEquals("Floor 3", updated.getJSONObject(0).getString("displayName"));
        assertEquals(updated.toString(), Plugins.call(smb, "getAccounts"));
        // deleteAccount answers with the accounts that are left, here none.
        assertEquals("[]", Plugins.call(smb, "deleteAccount", stored.getInt("id")));
    }

    @Test
    public void getAccountsGivesTheLatestHundred() throws Exception {
        // Writes straight to the database, so no server login is needed for each of the 101
        // accounts.
        SmbDB db = new SmbDB(activity);
        for (int i = 1; i <= 101; i++) {
            SMBAccount stored = new Gson().fromJson(account("mpsmb-pass").put("displayName", "PC " + i).toString(), SMBAccount.class);
            stored.setUseDomain("fail");
            db.insert(stored);
        }
        JSONArray accounts = new JSONArray(Plugins.call(smb, "getAccounts"));
        // Newest first and capped at 100: PC 101 down to PC 2, so PC 1, the oldest, is left out.
        assertEquals(100, accounts.length());
        assertEquals("PC 101", accounts.getJSONObject(0).getString("displayName"));
        assertEquals("PC 2", accounts.getJSONObject(99).getString("displayName"));
    }

    @Test
    public void connectListsTheRootAndASubFolderWithoutDollarFolders() throws Exception {
        put(SHARE, "a.txt", 5);
        put(SHARE, "docs/b.txt", 7);
        // A folder whose name ends in '$' must not be listed.
        new File(SHARE, "admin$").mkdir();
        JSONArray root = connect("");
        // Only a.txt and docs are listed; admin$ is left out.
        assertEquals(2, root.length());
        // Sizes come as strings.
        assertEquals("5", entry(root, "a.txt").getString("size"));
        assertTrue(entry(root, "docs").getBoolean("isFolderType"));
        assertEquals(URL + "docs/", entry(root, "docs").getString("path"));

        JSONArray docs = connect("\\\\127.0.0.1:4450\\share\\docs");
        assertEquals(1, docs.length());
        assertEquals(URL + "docs/b.txt", entry(docs, "b.txt").getString("path"));

        assertAnswer(PluginResult.Status.ERROR, "Error",
                answers("connect", account("mpsmb-pass").put("rootFolderName", "share/docs"), false, ""));
        assertAnswer(PluginResult.Status.ERROR, "Connect fail!", answers("connect", account("wrong"), false, ""));
    }

    @Test
    public void deleteFilesRemovesFilesAndFolders() throws Exception {
        put(SHARE, "old.txt", 3);
        put(SHARE, "old/inner.txt", 3);
        JSONArray root = connect("");
        JSONArray both = new JSONArray().put(entry(root, "old.txt")).put(entry(root, "old"));
        // One call deletes both a file and a non-empty folder.
        assertAnswer(PluginResult.Status.OK, "Delete file success!", answers("deleteFiles", both));
        assertEquals(0, SHARE.list().length);
        // The same entries again, now gone, fail.
        assertAnswer(PluginResult.Status.ERROR, "Delete file fails!", answers("deleteFiles", both));
    }

    @Test
    public void downloadTempFilesCopiesForPreview() throws Exception {
        // the app's external files folder, where Android keeps it (Robolectric lays it out elsewhere)
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvolor.mobileprint/files").mkdirs();
        byte[] scan = put(SHARE, "scan.pdf", 3000);
        JSONArray root = connect("");
        // Answers the local paths of the copies, one per entry.
        JSONArray paths = new JSONArray(Plugins.call(smb, "downloadTempFiles", new JSONArray().put(entry(root, "scan.pdf"))));
        assertEquals(1, paths.length());
        assertArrayEquals(scan, Files.readAllBytes(new File(paths.getString(0)).toPath()));

        // An empty entry list fails with "Error".
        assertAnswer(PluginResult.Status.ERROR, "Error", answers("downloadTempFiles", new JSONArray()));
        // The old listing still holds scan.pdf after it is deleted on the server, so the copy
        // fails.
        new File(SHARE, "scan.pdf").delete();
        assertAnswer(PluginResult.Status.ERROR, "Copy files error",
                answers("downloadTempFiles", new JSONArray().put(entry(root, "scan.pdf"))));
    }

    @Test
    public void downloadFilesCopiesFilesAndFoldersAfterAFailedOne() throws Exception {
        // Gives external storage 100000 blocks, all free and available, for StatFs queries under
        // Robolectric.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        byte[] report = put(SHARE, "report.txt", 70000);
        byte[] page = put(SHARE, "docs/sub/page.txt", 9000);
        JSONArray root = connect("");
        // The local folder does not exist: the answer is an empty string, and the folder is not
        // created.
        String missing = dir.getRoot() + "/missing/";
        assertEquals("", answers("downloadFiles", new JSONArray().put(entry(root, "report.txt")), missing).message(1));
        assertFalse(new File(missing).exists());

        String local = dir.getRoot() + "/";
        // Success answers the local folder path.
        assertEquals(local, Plugins.call(smb, "downloadFiles", new JSONArray().put(entry(root, "report.txt")), local));
        assertArrayEquals(report, read(dir.getRoot(), "report.txt"));
        // A folder entry is copied with its whole subtree.
        assertEquals(local, Plugins.call(smb, "downloadFiles", new JSONArray().put(entry(root, "docs")), local));
        assertArrayEquals(page, read(dir.getRoot(), "docs/sub/page.txt"));
    }

    @Test
    public void downloadFilesAnswersOnceTheWholeFolderIsCopiedOrItsListingFails() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        put(SHARE, "docs/a.txt", 10);
        // 2 << 20 is 2,097,152 bytes; the answer must come only once this nested file is fully
        // copied, as the next lines check.
        byte[] page = put(SHARE, "docs/sub/page.txt", 2 << 20);
        new File(SHARE, "gone").mkdir();
        JSONArray root = connect("");
        String local = dir.getRoot() + "/";
        Plugins.Callback download = answers("downloadFiles", new JSONArray().put(entry(root, "docs")), local);
        assertEquals(local, download.message(1));
        assertArrayEquals(page, read(dir.getRoot(), "docs/sub/page.txt"));

        // gone was listed but is removed before the download, so listing it fails and the answer
        // is an empty string.
        new File(SHARE, "gone").delete();
        assertEquals("", answers("downloadFiles", new JSONArray().put(entry(root, "gone")), local).message(1));
        // The first download got exactly one answer.
        assertEquals(1, download.results.size());
    }

    @Test
    public void downloadFilesRenamesOnAClash() throws Exception {
        byte[] readme = put(SHARE, "README", 10);
        byte[] sealed = put(SHARE, "scan.psmaenc", 20);
        // Local files of one byte with the same names force a clash.
        put(dir.getRoot(), "README", 1);
        put(dir.getRoot(), "scan.psmaenc", 1);
        JSONArray root = connect("");
        String local = dir.getRoot() + "/";
        assertEquals(local, Plugins.call(smb, "downloadFiles", new JSONArray().put(entry(root, "README")).put(entry(root, "scan.psmaenc")), local));
        // A name without an extension gets the suffix at its end, as in README(1).
        assertArrayEquals(readme, read(dir.getRoot(), "README(1)"));
        // With an extension the suffix goes before it, as in scan(1).psmaenc.
        assertArrayEquals(sealed, read(dir.getRoot(), "scan(1).psmaenc"));
    }

    @Test
    public void cancelDownloadFilesStopsAndRemovesTheCopy() throws Exception {
        // 8 << 20 is 8,388,608 bytes.
        put(SHARE, "big.bin", 8 << 20);
        Plugins.Callback download = answers("downloadFiles", new JSONArray().put(entry(connect(""), "big.bin")), dir.getRoot() + "/");
        assertTrue(smb.execute("cancelDownloadFiles", new JSONArray(), new Plugins.Callback()));
        // A cancelled download answers "Cancel".
        assertEquals("Cancel", download.message(1));
        // Allows half a second for the partial copy to be removed before the check.
        Thread.sleep(500);
        assertFalse(new File(dir.getRoot(), "big.bin").exists());
    }

    @Test
    public void uploadFileRenamesOnAClashAfterAFailedOne() throws Exception {
        put(SHARE, "report.txt", 10);
        new File(SHARE, "photos").mkdir();
        byte[] report = put(dir.getRoot(), "report.txt", 70000);
        byte[] photo = put(dir.getRoot(), "photos/sub/p.jpg", 9000);
        connect("");
        JSONArray file = new JSONArray().put(dir.getRoot() + "/report.txt");
        // A missing remote folder: the answer is an empty string.
        Plugins.Callback failed = answers("uploadFile", file, URL + "missing/");
        assertEquals("", failed.message(1));
        // Lets the failed upload's threads end before the next upload starts.
        awaitUploadThreads();

        // The upload answers the target folder URL; the clashing report.txt is stored as
        // report(1).txt, and the share's 10-byte original stays.
        assertEquals(URL, Plugins.call(smb, "uploadFile", file, URL));
        assertArrayEquals(report, read(SHARE, "report(1).txt"));
        assertEquals(10, new File(SHARE, "report.txt").length());
        // A clashing folder goes up as photos(1) with its subtree.
        assertEquals(URL, Plugins.call(smb, "uploadFile", new JSONArray().put(dir.getRoot() + "/photos"), URL));
        assertArrayEquals(photo, read(SHARE, "photos(1)/sub/p.jpg"));

        put(SHARE, "README", 10);
        put(SHARE, "scan.psmaenc", 10);
        byte[] readme = put(dir.getRoot(), "README", 30);
        byte[] sealed = put(dir.getRoot(), "scan.psmaenc", 40);
        assertEquals(URL, Plugins.call(smb, "uploadFile", new JSONArray().put(dir.getRoot() + "/README"), URL));
        assertEquals(URL, Plugins.call(smb, "uploadFile", new JSONArray().put(dir.getRoot() + "/scan.psmaenc"), URL));
        assertArrayEquals(readme, read(SHARE, "README(1)"));
        assertArrayEquals(sealed, read(SHARE, "scan(1).psmaenc"));
        // The failed upload answered only once, even after the uploads that followed it.
        assertEquals(1, failed.results.size());
    }

    @Test
    public void cancelUploadFilesRemovesThePartialTarget() throws Exception {
        put(dir.getRoot(), "big.bin", 8 << 20);
        connect("");
        Plugins.Callback upload = answers("uploadFile", new JSONArray().put(dir.getRoot() + "/big.bin"), URL);
        // cancelUploadFiles gets its own callback; the upload's callback then answers "Cancel".
        assertTrue(smb.execute("cancelUploadFiles", new JSONArray(), new Plugins.Callback()));
        assertEquals("Cancel", upload.message(1));
        // The partly written target on the share is removed.
        assertFalse(new File(SHARE, "big.bin").exists());
    }

    @Test
    public void getShortDateGivesTheFileDate() throws Exception {
        put(SHARE, "a.txt", 1);
        // A fixed time in milliseconds since the epoch; the expected text formats it as a short
        // date in the default locale.
        long modified = 1709640000000L;
        new File(SHARE, "a.txt").setLastModified(modified);
        connect("");
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(modified)),
                Plugins.call(smb, "getShortDate", URL + "a.txt"));
        // A file that does not exist fails with "Error".
        assertAnswer(PluginResult.Status.ERROR, "Error", answers("getShortDate", URL + "missing.txt"));
    }

    @Test
    public void searchFindsFilesInSubFolders() throws Exception {
        put(SHARE, "a.txt", 1);
        put(SHARE, "docs/notes.txt", 1);
        put(SHARE, "docs/2024/Quarterly-Report.pdf", 1);
        connect("");
        // The query matches part of a name regardless of case, so report finds
        // Quarterly-Report.pdf two folders down, while a.txt and notes.txt do not match.
        JSONArray found = new JSONArray(Plugins.call(smb, "search", "report", URL));
        assertEquals(1, found.length());
        assertEquals(URL + "docs/2024/Quarterly-Report.pdf", entry(found, "Quarterly-Report.pdf").getString("path"));
        // A start folder that does not exist fails with message "1".
        assertAnswer(PluginResult.Status.ERROR, "1", answers("search", "report", URL + "missing/"));
    }
}
