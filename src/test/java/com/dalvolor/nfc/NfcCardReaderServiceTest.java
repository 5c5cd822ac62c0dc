/*
 * Binds NfcCardReaderService the way Android's card emulation does and trades APDUs with it
 * through Messengers on the main looper. In the first session the reader setting is on and an ID
 * is stored in NVDataManager. The test writes a challenge, reads back the challenge and ID
 * encrypted, and sees the auth count rise to 1. In the second session the setting is off, the
 * first select is refused and a toast is shown.
 */
package com.dalvolor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dalvolor.mobileprint.R;
import com.dalvolor.osnativefuncs.NVDataManager;
import com.jalrera.pagescopemobile.NativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.math.BigInteger;
import java.util.Arrays;

/** An MFP's card reader talks to the app as to an IC card. */
@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderServiceTest {

    /**
     * Each session opens with this command; the service answers 9000 with the setting on and 6A81
     * with it off.
     */
    private static final String SELECT_APP = "00A4040007D3921000750001";
    private Messenger card;
    /**
     * Filled in by the reply handler and returned by send.
     */
    private byte[] answer;

    /** Android's NFC service: hands the APDU to the bound card service and takes its answer. */
    private byte[] send(String apdu) throws Exception {
        Message message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        // For example, "00A4" parses as 0x100A4, which is bytes 01 00 A4, and the copy from index
        // 1 keeps 00 A4.
        byte[] bytes = new BigInteger("1" + apdu, 16).toByteArray(); // the 1 keeps leading zeros
        data.putByteArray(HostApduService.KEY_DATA, Arrays.copyOfRange(bytes, 1, bytes.length));
        message.setData(data);
        // The reply handler runs on the main looper, so idling it after sending delivers the
        // command and the answer before send returns.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
            answer = reply.getData().getByteArray(HostApduService.KEY_DATA);
            return true;
        }));
        card.send(message);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static String hex(byte[] bytes) {
        // Produces uppercase hex zero-padded to two digits per byte, so leading zero bytes are
        // kept.
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    @Test
    public void answersTheCardReaderWithTheEncryptedId() throws Exception {
        NVDataManager.initialize(RuntimeEnvironment.getApplication());
        NVDataManager.putInt(NfcUtil.NVDATA_KEY.CARDREADER_SETTING_KEY, 1);
        NVDataManager.putString(NfcUtil.NVDATA_KEY.CARDREADER_ID_KEY, "card-0042");
        Intent bind = new Intent(HostApduService.SERVICE_INTERFACE);
        card = new Messenger(Robolectric.buildService(NfcCardReaderService.class, bind).create().get().onBind(bind));

        String challenge = "0123456789abcdefghijklmnopqrstuv";
        assertEquals("9000", hex(send(SELECT_APP)));
        assertEquals("9000", hex(send("00A4000C020001")));
        // The third command carries the challenge bytes as hex after its header.
        assertEquals("9000", hex(send("00D6000020" + hex(challenge.getBytes()))));
        byte[] id = send("00B0000000");
        // The last two bytes of the read answer are the status word; the bytes before them decrypt
        // to the challenge followed by the stored ID.
        assertEquals("9000", hex(Arrays.copyOfRange(id, id.length - 2, id.length)));
        assertEquals(challenge + "card-0042", new NativeLibrary().DecryptPassWordBinary("YOUR_CARD_READER_AUTH_KEY",
                Arrays.copyOf(id, id.length - 2)));
        assertEquals(1, NVDataManager.getInt(NfcUtil.NVDATA_KEY.CARDREADER_AUTH_COUNT, 0));

        // The next reader session, with the setting switched off.
        card.send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0));
        // The switch happens after deactivation, so the next select starts a new session under the
        // off setting.
        NVDataManager.putInt(NfcUtil.NVDATA_KEY.CARDREADER_SETTING_KEY, 0);
        // Robolectric's MediaPlayer needs media info registered for a data source before using it,
        // so this registers the buzzer resource for the refused session.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.dalvolor.mobileprint/" + R.raw.buzzer0002)), new ShadowMediaPlayer.MediaInfo(100, 0));
        assertEquals("6A81", hex(send(SELECT_APP)));
        assertEquals("IC card authentication is off in Mobile Print.", ShadowToast.getTextOfLatestToast());
    }
}
