package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.dalvolor.logger.Logger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the active-tag authentication over an NTAG (MifareUltralight): the twin of
 * ActiveTagAuthSequence, with the tunnel's two areas carried over NTAG pages of 4 bytes.
 * Page layout (as NtagAdditionalInfoSequence):
 *   pages  4-31  the tag's NDEF message, left alone here.
 *   pages 32-39  control area, the tunnel's offset 0 (32 bytes). The phone writes the function
 *                type 0 to byte 0 of page 32; the MFP answers with its 32-byte challenge over
 *                pages 32-39.
 *   pages 40-    data area, the tunnel's offset 2048. The phone writes the auth info (2-byte
 *                big-endian length, then the cipher) one page at a time, the last page padded
 *                with zeros.
 */
public class NtagActiveAuthSequence {
    private static final String TAG = "NtagActiveAuthSequence";
    /**
     * writePage takes exactly one 4-byte page, so the type is padded to four bytes.
     */
    private static final byte[] FUNCTION_TYPE_AUTH = {0, 0, 0, 0};
    private static final int PAGE_CONTROL = 32;
    private static final int PAGE_DATA = 40;
    private static final int SIZE_RANDOM_DATA = 32;
    /**
     * Never reset, so once cancelled, every later execute on this instance fails at its first data
     * page.
     */
    private boolean mIsCancelled = false;

    /**
     * Returns false when the tag is no NTAG, a step fails or the sequence is cancelled.
     */
    public boolean execute(Tag tag, String password) {
        // Null when the tag doesn't support MifareUltralight.
        MifareUltralight ntag = MifareUltralight.get(tag);
        if (ntag == null) {
            return false;
        }
        // Close only what was opened; connect can throw before this is set.
        boolean isConnected = false;
        try {
            ntag.connect();
            isConnected = true;
            // Step 1 writes the function type, step 2 reads the challenge (two reads of 16 bytes).
            ntag.writePage(PAGE_CONTROL, FUNCTION_TYPE_AUTH);
            byte[] data = new byte[SIZE_RANDOM_DATA];
            // readPages returns 4 pages (16 bytes): page 32 gives challenge bytes 0-15, page 36
            // bytes 16-31.
            System.arraycopy(ntag.readPages(PAGE_CONTROL), 0, data, 0, 16);
            System.arraycopy(ntag.readPages(PAGE_CONTROL + 4), 0, data, 16, 16);
            byte[] sendData = ActiveTagAuthSequence.createEncryptedAuthInfo(data, password);
            // Write the auth info a page at a time; copyOfRange pads the last page with zeros.
            for (int index = 0, page = PAGE_DATA; index < sendData.length; index += 4, page++) {
                // Checked only before each page; pages already written stay on the tag.
                if (mIsCancelled) {
                    return false;
                }
                ntag.writePage(page, Arrays.copyOfRange(sendData, index, index + 4));
            }
            return true;
        } catch (IOException e) {
            Logger.logErrorMessage(TAG + "IOException");
            return false;
        } finally {
            if (isConnected) {
                try {
                    ntag.close();
                } catch (IOException e2) {
                    Logger.logErrorMessage(TAG + "IOException when close()");
                }
            }
        }
    }

    public void cancel() {
        this.mIsCancelled = true;
    }
}
