/*
 * Tests the NativeLibrary encryption calls: binary forms must round-trip with either a hex key or
 * a plain-text key, and must give null for a wrong key or a damaged cipher. The string forms must
 * match CryptHelper in both directions and yield identical bytes for the same input.
 */
package com.jalrera.pagescopemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvolor.mfp.CryptHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AES forms that the NFC code and CryptHelper use. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    /**
     * The key passed as a hex string; the test below also passes a plain-text key, so both key
     * forms are accepted.
     */
    private static final String HEX_KEY =
            "E266BBD3EBA56246FD35D813AF9700935A6EC70EBEC805C1A8212225B8C973CD330B47ACC34D0FCB34AAF8F688544934";
    private final NativeLibrary lib = new NativeLibrary();

    @Test
    public void binaryFormsRoundTrip() {
        String tagData = "PSM00-001\nÜser-Pass 42";
        byte[] cipher = lib.EncryptPassWordBinary(HEX_KEY, tagData);
        // The text, under 32 bytes, comes out as exactly two 16-byte AES blocks.
        assertEquals(32, cipher.length);
        assertEquals(tagData, lib.DecryptPassWordBinary(HEX_KEY, cipher));

        // A key that is not hex also works; the concatenation gives "challengeid-7".
        byte[] plainKeyCipher = lib.EncryptPassWordBinary("card reader key", "challenge" + "id-7");
        assertEquals("challengeid-7", lib.DecryptPassWordBinary("card reader key", plainKeyCipher));
    }

    @Test
    public void wrongKeyOrDamagedCipherGivesNull() {
        byte[] cipher = lib.EncryptPassWordBinary(HEX_KEY, "PSM00-001\nsecret");
        // A key changed by swapping every E for F must give null, not an exception or garbage
        // text.
        assertNull(lib.DecryptPassWordBinary(HEX_KEY.replace('E', 'F'), cipher));
        // Three bytes are not even one AES block, and decryption answers null.
        assertNull(lib.DecryptPassWordBinary(HEX_KEY, new byte[] {1, 2, 3}));
    }

    @Test
    public void stringFormsMatchCryptHelper() throws Exception {
        // EncryptPassWord takes the text first and the key second, the same order CryptHelper
        // uses.
        String cipher = lib.EncryptPassWord("p@ss wörd", "user key");
        assertEquals("p@ss wörd", CryptHelper.decryptString(cipher, "user key"));
        assertEquals("p@ss wörd", lib.DecryptPassWord(CryptHelper.encryptString("p@ss wörd", "user key"), "user key"));
        // Both sides decode with Base64 flag 0, and the bytes must be equal, so encrypting the
        // same text with the same key gives the same cipher each time.
        assertArrayEquals(android.util.Base64.decode(cipher, 0),
                android.util.Base64.decode(CryptHelper.encryptString("p@ss wörd", "user key"), 0));
    }
}
