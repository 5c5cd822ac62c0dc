/*
 * Runs a challenge-response login against an NFC tag over IsoDep, with this class acting as the
 * reader. execute connects to the tag and writes a one-byte function type to offset 0. It then
 * reads a 32-byte challenge back, encrypts the challenge joined with the password through
 * createEncryptedAuthInfo, and writes the length-prefixed result in chunks starting at offset
 * 2048. ApduHelper builds every command with tunnel mode set, and every response must end in the
 * success status. cancel sets a flag that execute polls only between chunk writes.
 */
package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.jalrera.pagescopemobile.NativeLibrary;
import com.dalvolor.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ActiveTagAuthSequence {
    /**
     * Largest data payload per write command; each chunk's length must fit the single Lc byte that
     * ApduHelper.createWriteCommand emits.
     */
    private static final int SIZE_MAX_WRITE_DATA = 248;
    private static final int SIZE_RANDOM_DATA = 32;
    private static final String TAG = "ActiveTagAuthSequence";
    /**
     * Set by cancel and never cleared, so after one cancel every later execute on this instance
     * stops at its first chunk and returns false.
     */
    private boolean mIsCancelled = false;
    /**
     * Single data byte written to offset 0 as the first command of execute, before the challenge
     * is read.
     */
    private static final byte[] FUNCTION_TYPE_AUTH = {0};

    /**
     * Returns true only when every command got a success status; a failing final close is logged
     * but still counts as success. An IOException from connect or transceive gives false, and any
     * other throwable is rethrown after closing.
     */
    public boolean execute(Tag tag, String password) {
        // Stays false if connect() throws, so the catch blocks skip close() on a connection that
        // was never opened.
        boolean isConnected = false;
        // IsoDep.get returns null for tags without ISO-DEP support, in which case nothing is sent.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return false;
        }
        try {
            try {
                isoDep.connect();
                isConnected = true;
                if (!ApduHelper.isSuccessResponse(transceive(isoDep, ApduHelper.createWriteCommand((short) 0, FUNCTION_TYPE_AUTH, true)))) {
                    if (isConnected) {
                        try {
                            isoDep.close();
                        } catch (IOException e) {
                            Logger.logErrorMessage(TAG + "IOException when close()");
                        }
                    }
                    return false;
                }
                // Reads SIZE_RANDOM_DATA bytes from offset 0; the reply must be that many data
                // bytes plus two status bytes, 34 in total.
                byte[] responseApdu = transceive(isoDep, ApduHelper.createReadCommand((short) 0, (byte) SIZE_RANDOM_DATA, true));
                if (!ApduHelper.isSuccessResponse(responseApdu)) {
                    if (isConnected) {
                        try {
                            isoDep.close();
                        } catch (IOException e) {
                            Logger.logErrorMessage(TAG + "IOException when close()");
                        }
                    }
                    return false;
                }
                byte[] data = ApduHelper.getResponseData(responseApdu);
                if (data == null || data.length != SIZE_RANDOM_DATA) {
                    if (isConnected) {
                        try {
                            isoDep.close();
                        } catch (IOException e) {
                            Logger.logErrorMessage(TAG + "IOException when close()");
                        }
                    }
                    return false;
                }
                byte[] sendData = createEncryptedAuthInfo(data, password);
                if (sendData == null) {
                    if (isConnected) {
                        try {
                            isoDep.close();
                        } catch (IOException e) {
                            Logger.logErrorMessage(TAG + "IOException when close()");
                        }
                    }
                    return false;
                }
                // The encrypted data goes to a region starting at offset 2048, advanced by each
                // chunk's size. Example: a 302-byte sendData is written as 248 bytes at 2048, then
                // 54 bytes at 2296.
                short fileOffset = 2048;
                int remaining = sendData.length;
                int index = 0;
                // Write the auth info in chunks of at most 248 bytes
                while (remaining > 0) {
                    // Cancellation is checked only here, between chunks, so a transceive already
                    // in progress is not interrupted.
                    if (isCancelled()) {
                        if (isConnected) {
                            try {
                                isoDep.close();
                            } catch (IOException e) {
                                Logger.logErrorMessage(TAG + "IOException when close()");
                            }
                        }
                        return false;
                    }
                    int writeSize = remaining < SIZE_MAX_WRITE_DATA ? remaining : SIZE_MAX_WRITE_DATA;
                    if (!ApduHelper.isSuccessResponse(transceive(isoDep, ApduHelper.createWriteCommand(fileOffset, Arrays.copyOfRange(sendData, index, index + writeSize), true)))) {
                        if (isConnected) {
                            try {
                                isoDep.close();
                            } catch (IOException e) {
                                Logger.logErrorMessage(TAG + "IOException when close()");
                            }
                        }
                        return false;
                    }
                    fileOffset = (short) (fileOffset + writeSize);
                    remaining -= writeSize;
                    index += writeSize;
                }
                if (isConnected) {
                    try {
                        isoDep.close();
                        return true;
                    } catch (IOException e) {
                        Logger.logErrorMessage(TAG + "IOException when close()");
                        return true;
                    }
                }
                return true;
            } catch (IOException e) {
                Logger.logErrorMessage(TAG + "IOException");
                if (isConnected) {
                    try {
                        isoDep.close();
                    } catch (IOException e2) {
                        Logger.logErrorMessage(TAG + "IOException when close()");
                    }
                }
                return false;
            }
        } catch (Throwable th) {
            if (isConnected) {
                try {
                    isoDep.close();
                } catch (IOException e) {
                    Logger.logErrorMessage(TAG + "IOException when close()");
                }
            }
            throw th;
        }
    }

    /**
     * Only sets the flag; execute closes the tag when it next checks it.
     */
    public void cancel() {
        this.mIsCancelled = true;
    }

    private boolean isCancelled() {
        return this.mIsCancelled;
    }

    // Encrypts challenge + password and prefixes the result with its length as a 2-byte value
    // (NtagActiveAuthSequence sends the same)
    static byte[] createEncryptedAuthInfo(byte[] challenge, String password) {
        NativeLibrary nativeLibrary = new NativeLibrary();
        // The challenge bytes become a String through the platform default charset before the
        // password is appended, so the encrypted text depends on that decoding.
        String tempErgAuthCode = new String(challenge) + password;
        byte[] encrypted = nativeLibrary.EncryptPassWordBinary("YOUR_ACTIVE_TAG_AUTH_KEY", tempErgAuthCode);
        byte[] sendData = new byte[encrypted.length + 2];
        // ByteBuffer writes big-endian, so a 48-byte ciphertext gets the prefix bytes 0 and 48,
        // making sendData 50 bytes long.
        ByteBuffer byteLengthData = ByteBuffer.allocate(2);
        byteLengthData.putShort((short) encrypted.length);
        System.arraycopy(byteLengthData.array(), 0, sendData, 0, byteLengthData.array().length);
        System.arraycopy(encrypted, 0, sendData, 2, encrypted.length);
        return sendData;
    }

    /**
     * Every exchange passes through here so each command is logged before it is sent; an
     * IOException goes on to execute's catch.
     */
    private byte[] transceive(IsoDep isoDep, byte[] command) throws IOException {
        Logger.logErrorMessage(TAG + "Command = " + command);
        return isoDep.transceive(command);
    }
}
