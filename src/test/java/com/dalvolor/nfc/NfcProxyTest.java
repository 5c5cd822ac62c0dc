/*
 * Runs the Nfc plugin under Robolectric the way the web side and Android's NFC dispatch would.
 * start launches the app with an intent, marks NFC present, calls initialize and opens
 * startNfcRead, whose single callback then receives every later event in order for next to read.
 * discover delivers a tag through the PendingIntent held by the adapter, with a payload made of a
 * tag ID line followed by cipher bytes. ActiveTag, set up through its additionalInfo, refuse and
 * gate fields, answers the tag-side exchanges of getAdditionalInfo and sendAuthenticateData.
 */
package com.dalvolor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;

import com.dalvolor.mobileprint.MainActivity;
import com.dalvolor.mobileprint.Plugins;
import com.dalvolor.stubs.ActiveTag;
import com.jalrera.pagescopemobile.NativeLibrary;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NfcProxyTest {

    /** NfcManager's key for tag data, and ActiveTagAuthSequence's for the auth info. */
    private static final String TAG_KEY =
            "E266BBD3EBA56246FD35D813AF9700935A6EC70EBEC805C1A8212225B8C973CD330B47ACC34D0FCB34AAF8F688544934";
    private static final String AUTH_KEY = "YOUR_ACTIVE_TAG_AUTH_KEY";
    private final NativeLibrary aes = new NativeLibrary();
    private final Plugins.Callback events = new Plugins.Callback();
    /**
     * Index of the last event already checked; it starts at 1 because start consumes the first
     * result.
     */
    private int seen = 1;
    private ActivityController<MainActivity> app;
    private CordovaPlugin nfc;

    /** Launches the app with the intent given, then initialize and startNfcRead as JS does. */
    private void start(Intent intent) throws Exception {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        nfc = Plugins.get(app.get(), "Nfc");
        // NFC is marked present before initialize; removing the feature later makes getNfcState
        // report state -1.
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertEquals(0, code(Plugins.call(nfc, "initialize")));
        nfc.execute("startNfcRead", new JSONArray(), events);
        // startNfcRead's first answer has errorCode 1, and later events arrive on the same
        // callback.
        assertEquals(1, code(events.message(1)));
    }

    private static int code(String json) throws Exception {
        return new JSONObject(json).getInt("errorCode");
    }

    /** The next event on the startNfcRead callback. */
    private String next() throws Exception {
        return events.message(++seen);
    }

    private static byte[] payload(String tagId, byte[] cipher) {
        // For example, "PSM00-002" with an empty cipher gives only the 10 bytes of the ID and the
        // newline.
        byte[] id = (tagId + "\n").getBytes();
        return ByteBuffer.allocate(id.length + cipher.length).put(id).put(cipher).array();
    }

    /**
     * Android's NFC service: sends the PendingIntent that startNfcRead handed the adapter with the tag filled
     * in, and the running activity gets what was started.
     */
    private void discover(Tag tag, byte[] payload) throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.get());
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/octet-stream", payload));
        // The extras fill in the PendingIntent's intent when it is sent, and the intent it started
        // is then handed to the running activity with newIntent.
        shadowOf(adapter).getIntent().send(app.get(), 0, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        app.newIntent(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void readsTagsAndTalksToTheActiveTag() throws Exception {
        // The launch intent already carries a tag, along with its ID, its decrypted data and
        // analyze result 3.
        start(new Intent().putExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_ID, "PSM00-001")
                .putExtra(NfcUtil.JSON_KEY_WEB_NFC_TAG_DEC_DATA, "ipAddr=127.0.0.1")
                .putExtra(NfcUtil.JSON_KEY_WEB_NFC_ANALYZE_RESULT, 3));
        assertEquals("{\"errorCode\":1,\"state\":1}", Plugins.call(nfc, "getNfcState"));
        // Starting the read has enabled foreground dispatch for the running activity.
        assertSame(app.get(), shadowOf(NfcAdapter.getDefaultAdapter(app.get())).getEnabledActivity());

        // The tag read before the app started is handed over once.
        assertEquals(true, new JSONObject(Plugins.call(nfc, "checkNfcRead")).getBoolean("isReadDataExisting"));
        // The event carries the launch tag's ID and data with action 3; checkNfcRead only reports
        // the tag, and the event is what delivers it.
        assertEquals("{\"errorCode\":2,\"action\":3,\"tagId\":\"PSM00-001\",\"data\":\"ipAddr=127.0.0.1\"}", next());
        assertEquals(false, new JSONObject(Plugins.call(nfc, "checkNfcRead")).getBoolean("isReadDataExisting"));

        discover(ShadowNfcAdapter.createMockTag(), payload("PSM00-001", aes.EncryptPassWordBinary(TAG_KEY, "ipAddr=127.0.0.2")));
        assertEquals("{\"errorCode\":2,\"action\":3,\"tagId\":\"PSM00-001\",\"data\":\"ipAddr=127.0.0.2\"}", next());
        // A PSM00 tag's data is decrypted into the event, but for a PSM09 tag the event has action
        // 3 and no tagId or data.
        discover(ShadowNfcAdapter.createMockTag(), payload("PSM09-001", aes.EncryptPassWordBinary(TAG_KEY, "ipAddr=127.0.0.3")));
        assertEquals("{\"errorCode\":2,\"action\":3}", next());

        // The info is 326 characters: the 6-character prefix plus forty copies of an 8-character
        // entry.
        String info = "MFP-7;" + "tray=A4;".repeat(40);
        // Both kinds of ActiveTag, chosen by the ntag flag, go through the same exchanges.
        for (boolean ntag : new boolean[] {false, true}) {
            ActiveTag mfp = new ActiveTag(ntag);
            mfp.additionalInfo = payload("RA00-002", aes.EncryptPassWordBinary(TAG_KEY, info));
            // The discovered tag carries only the ID line. Its event has action 2, and the info is
            // fetched from the tag afterwards.
            discover(mfp.tag, payload("PSM00-002", new byte[0]));
            assertEquals("{\"errorCode\":2,\"action\":2}", next());
            // getAdditionalInfo answers 3 at once, and then event 4 brings the decrypted info with
            // the inner ID RA00-002.
            assertEquals(3, code(Plugins.call(nfc, "getAdditionalInfo")));
            assertEquals("{\"errorCode\":4,\"action\":4,\"tagId\":\"RA00-002\",\"data\":\"" + info + "\"}", next());
            // The tag must receive its own challenge followed by the sent data, encrypted under
            // AUTH_KEY.
            assertEquals(5, code(Plugins.call(nfc, "sendAuthenticateData", "@PJL user=alice")));
            assertEquals("{\"errorCode\":6,\"action\":0}", next());
            assertEquals(new String(mfp.challenge) + "@PJL user=alice", aes.DecryptPassWordBinary(AUTH_KEY, mfp.received()));

            // A cancel ends the running read; the next send is not taken for cancelled.
            mfp.gate = new CountDownLatch(1);
            assertEquals(3, code(Plugins.call(nfc, "getAdditionalInfo")));
            assertEquals(0, code(Plugins.call(nfc, "cancel")));
            // The latch is released only after cancel has answered, so the read is still running
            // when it is cancelled and ends with errorCode -4 and action 300.
            mfp.gate.countDown();
            assertEquals("{\"errorCode\":-4,\"action\":300}", next());
            assertEquals(5, code(Plugins.call(nfc, "sendAuthenticateData", "@PJL user=bob")));
            assertEquals("{\"errorCode\":6,\"action\":0}", next());
        }

        // stopNfcRead also takes the activity off foreground dispatch.
        assertEquals(0, code(Plugins.call(nfc, "stopNfcRead")));
        assertSame(app.get(), shadowOf(NfcAdapter.getDefaultAdapter(app.get())).getDisabledActivity());
        assertEquals(1, code(Plugins.call(nfc, "cardreaderAuthenticate", 0)));
        assertEquals(2, code(Plugins.call(nfc, "cardreaderAuthenticate", 1)));
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertEquals("{\"errorCode\":1,\"state\":-1}", Plugins.call(nfc, "getNfcState"));
    }

    @Test
    public void readsTagsBeforeAndroid12() throws Exception {
        // Before API 31 the dispatch intent takes the tag only when it is mutable, the default there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        start(new Intent());
        discover(ShadowNfcAdapter.createMockTag(), payload("PSM00-001", aes.EncryptPassWordBinary(TAG_KEY, "ipAddr=127.0.0.2")));
        assertEquals("{\"errorCode\":2,\"action\":3,\"tagId\":\"PSM00-001\",\"data\":\"ipAddr=127.0.0.2\"}", next());
    }

    @Test
    public void missingRefusingAndForeignTagsAreReported() throws Exception {
        start(new Intent());
        // Before any ActiveTag is discovered, getAdditionalInfo ends with action -1001 and
        // sendAuthenticateData ends with errorCode -6 and action 1.
        assertEquals(3, code(Plugins.call(nfc, "getAdditionalInfo")));
        assertEquals("{\"errorCode\":-4,\"action\":-1001}", next());
        assertEquals(5, code(Plugins.call(nfc, "sendAuthenticateData", "@PJL user=alice")));
        assertEquals("{\"errorCode\":-6,\"action\":1}", next());

        for (boolean ntag : new boolean[] {false, true}) {
            ActiveTag mfp = new ActiveTag(ntag);
            // The inner ID XX00-002, unlike RA00-002 above, ends getAdditionalInfo with action
            // 205.
            mfp.additionalInfo = payload("XX00-002", aes.EncryptPassWordBinary(TAG_KEY, "MFP-8"));
            discover(mfp.tag, payload("PSM00-002", new byte[0]));
            assertEquals("{\"errorCode\":2,\"action\":2}", next());
            Plugins.call(nfc, "getAdditionalInfo");
            assertEquals("{\"errorCode\":-4,\"action\":205}", next());

            // With refuse set, getAdditionalInfo ends with action 204, and the send's event has
            // action 1 instead of 0.
            mfp.refuse = true;
            Plugins.call(nfc, "getAdditionalInfo");
            assertEquals("{\"errorCode\":-4,\"action\":204}", next());
            Plugins.call(nfc, "sendAuthenticateData", "@PJL user=alice");
            assertEquals("{\"errorCode\":6,\"action\":1}", next());
        }
    }
}
