/*
 * Tests the Mfp plugin against a device described only by a product name and a color capability,
 * which initialize receives before every test. The tests cover menus built from that description,
 * print copying its file to a spool file, and cancel by job tag. They also cover login, stored
 * auth and display settings, favorites stored from the default setting, and a prohibit check read
 * from a rules file. Most actions answer once through Plugins.call, but the cancel test starts
 * print and scan with their own callbacks so both have been started when cancel arrives.
 */
package com.dalvolor.mfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvolor.mobileprint.Plugins;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MfpProxyTest {

    /**
     * The print menu is expected to show the color capability as a colorMode entry.
     */
    private static final String DEVICE =
            "{\"MfpInfo\":{\"productName\":\"MFP 127.0.0.1\"},\"DeviceCapability\":{\"color\":true}}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CordovaPlugin mfp;

    @Before
    public void initialize() throws Exception {
        mfp = Plugins.get(Plugins.launch(), "Mfp");
        assertEquals(0, answer("initialize", DEVICE).getInt("errorCode"));
    }

    private JSONObject answer(String action, Object... args) throws Exception {
        return new JSONObject(Plugins.call(mfp, action, args));
    }

    /**
     * print reads the file path from PrintParam.KMPFMfpPrintParam.printFilePath.
     */
    private static String printParam(File file) throws Exception {
        return new JSONObject().put("PrintParam", new JSONObject().put("KMPFMfpPrintParam",
                new JSONObject().put("printFilePath", file.getPath()))).toString();
    }

    @Test
    public void menusComeFromTheInitializedDevice() throws Exception {
        JSONObject print = answer("getPrintMenuList");
        assertEquals("MFP 127.0.0.1", print.getString("productName"));
        assertTrue(print.getJSONArray("menuList").toString().contains("colorMode"));
        assertEquals(0, answer("getScanMenuList").getInt("errorCode"));
    }

    @Test
    public void printSendsTheFileToTheDevice() throws Exception {
        File document = dir.newFile("report.pdf");
        Files.write(document.toPath(), "%PDF-1.4 report".getBytes("UTF-8"));
        // The arguments are the job tag, an empty string and the print params; the spool file must
        // hold the input's bytes unchanged.
        JSONObject result = answer("print", "job-1", "", printParam(document));
        assertEquals(0, result.getInt("errorCode"));
        assertArrayEquals(Files.readAllBytes(document.toPath()),
                Files.readAllBytes(new File(result.getString("spoolFile")).toPath()));

        assertEquals(-1, answer("print", "job-2", "", printParam(new File(dir.getRoot(), "gone.pdf"))).getInt("errorCode"));
    }

    @Test
    public void cancelEndsTheRunningJob() throws Exception {
        Plugins.Callback print = new Plugins.Callback();
        // Neither start waits for an answer. cancel names job-3, so only the print ends with
        // errorCode 2, while the scan's first answer still carries its own tag.
        mfp.execute("print", new JSONArray().put("job-3").put("").put(printParam(dir.newFile("a.pdf"))), print);
        Plugins.Callback scan = new Plugins.Callback();
        mfp.execute("scan", new JSONArray().put("job-4").put("").put("{}"), scan);
        mfp.execute("cancel", new JSONArray().put("job-3"), new Plugins.Callback());
        assertEquals(2, new JSONObject(print.message(1)).getInt("errorCode"));
        assertEquals("job-4", new JSONObject(scan.message(1)).getString("jobTag"));
    }

    @Test
    public void loginAndSettingsAreKept() throws Exception {
        // login echoes userName from its JSON and gives -1 when there is none.
        assertEquals("bob", answer("login", "job-5", "", "{\"userName\":\"bob\"}").getString("userName"));
        assertEquals(-1, answer("login", "job-6", "", "{}").getInt("errorCode"));

        assertEquals(0, answer("saveAuthSetting", 3, "alice", "kid-1", "secret").getInt("errorCode"));
        assertEquals("alice", answer("getAuthSetting").getJSONObject("authSetting").getString("user"));
        assertEquals("Office", answer("saveDisplayName", 2, "Office").getString("displayName"));

        assertEquals(0, answer("saveDefaultSetting", "{\"copies\":2}").getInt("errorCode"));
        // The second argument picks the operation, as this sequence shows. 0 stores the default
        // saved above, 1 reads it back with copies 2, 2 deletes it, and a later read gives -1.
        assertEquals(0, answer("controlFavoriteSettingDb", 1, 0, 0, "fav", false, "").getInt("errorCode"));
        assertEquals(2, answer("controlFavoriteSettingDb", 1, 1, 0, "fav", false, "")
                .getJSONObject("setting").getInt("copies"));
        assertEquals(0, answer("controlFavoriteSettingDb", 1, 2, 0, "fav", false, "").getInt("errorCode"));
        assertEquals(-1, answer("controlFavoriteSettingDb", 1, 1, 0, "fav", false, "").getInt("errorCode"));
    }

    @Test
    public void prohibitCheckReadsTheRulesFile() throws Exception {
        File rules = dir.newFile("prohibit.txt");
        // The rules file holds the single line "staple":true, so a request with staple true is
        // prohibited and one with staple false is not.
        Files.write(rules.toPath(), "\"staple\":true\n".getBytes("UTF-8"));
        assertTrue(answer("getProhibitCombCheckResults", "{\"staple\":true}", rules.getPath(), "{}", "kid-2")
                .getBoolean("prohibited"));
        assertEquals(false, answer("getProhibitCombCheckResults", "{\"staple\":false}", rules.getPath(), "{}", "kid-2")
                .getBoolean("prohibited"));
    }
}
