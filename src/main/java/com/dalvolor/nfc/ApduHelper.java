/*
 * Builds and parses short ISO 7816-4 APDUs as plain byte arrays. A command is the header bytes
 * CLA, INS, P1 and P2, then an optional Lc with data, then an optional Le; a response is optional
 * data followed by two status bytes. ActiveTagAuthSequence uses the command builders and
 * isSuccessResponse on the reader side, and CardReaderAuthSequence uses getIns, getCommandData and
 * createResponse to answer commands. Offsets are split big-endian into P1 and P2, and tunnel mode
 * then rewrites the upper nibble of P1.
 */
package com.dalvolor.nfc;

import java.util.Arrays;

public class ApduHelper {
    public static final int CAPDU_HEADER_SIZE = 4;
    public static final int CAPDU_POS_CLA = 0;
    public static final int CAPDU_POS_DATA = 5;
    public static final int CAPDU_POS_INS = 1;
    public static final int CAPDU_POS_LC = 4;
    public static final int CAPDU_POS_P1 = 2;
    public static final int CAPDU_POS_P2 = 3;
    private static final byte CLA_NORMAL = 0;
    public static final byte INS_READ = -80;
    public static final byte INS_SELECT = -92;
    public static final byte INS_WRITE = -42;
    public static final int RAPDU_FOOTER_SIZE = 2;
    public static int SWTYPE_OTHER = -1;
    public static int SWTYPE_SUCCESS = 0;
    private static final byte[] SW_SUCCESS = {-112, 0};

    /**
     * Returns the INS byte in a one-element array, or null when the APDU is null or shorter than
     * two bytes.
     */
    public static byte[] getIns(byte[] commandApdu) {
        if (commandApdu != null && CAPDU_POS_INS < commandApdu.length) {
            return new byte[]{commandApdu[CAPDU_POS_INS]};
        }
        return null;
    }

    public static byte[] getCommandData(byte[] commandApdu) {
        int lc;
        // Lc is read as a signed byte, so an Lc of zero or of 128 and above gives null, as does an
        // APDU shorter than 5 + Lc. Example: a 9-byte command with Lc 4 returns bytes 5 to 8.
        if (commandApdu != null && CAPDU_POS_LC < commandApdu.length && (lc = commandApdu[CAPDU_POS_LC]) > 0 && CAPDU_POS_DATA + lc <= commandApdu.length) {
            return Arrays.copyOfRange(commandApdu, CAPDU_POS_DATA, lc + CAPDU_POS_DATA);
        }
        return null;
    }

    public static byte[] getResponseData(byte[] responseApdu) {
        // A response of exactly two bytes is status only and yields null rather than an empty
        // array; a 34-byte response gives 32 data bytes.
        if (responseApdu != null && RAPDU_FOOTER_SIZE < responseApdu.length) {
            return Arrays.copyOfRange(responseApdu, 0, responseApdu.length - RAPDU_FOOTER_SIZE);
        }
        return null;
    }

    public static byte[] createSimpleResponse(byte SW1, byte SW2) {
        return createResponse(null, SW1, SW2);
    }

    public static byte[] createResponse(byte[] data, byte SW1, byte SW2) {
        // Null data gives a two-byte status-only response; empty data gives the same size and
        // skips the copy.
        int resDataSize = data != null ? data.length + RAPDU_FOOTER_SIZE : RAPDU_FOOTER_SIZE;
        byte[] response = new byte[resDataSize];
        if (RAPDU_FOOTER_SIZE < resDataSize) {
            System.arraycopy(data, 0, response, 0, data.length);
        }
        response[resDataSize - 2] = SW1;
        response[resDataSize - 1] = SW2;
        return response;
    }

    public static byte[] createReadCommand(short offset, byte dataSize, boolean enableTunnelMode) {
        byte[] offsetParam = createOffsetParam(offset);
        // Carries no Lc or data, only Le, so the command is five bytes with the requested length
        // last.
        byte[] command = createCommand(CLA_NORMAL, INS_READ, offsetParam[0], offsetParam[1], null, null, Byte.valueOf(dataSize));
        if (enableTunnelMode) {
            setTunnelMode(command);
        }
        return command;
    }

    public static byte[] createWriteCommand(short offset, byte[] data, boolean enableTunnelMode) {
        byte[] offsetParam = createOffsetParam(offset);
        // Lc holds data.length cast to a byte, so the length is carried intact only up to 255;
        // ActiveTagAuthSequence keeps its chunks at 248 or less.
        byte[] command = createCommand(CLA_NORMAL, INS_WRITE, offsetParam[0], offsetParam[1], Byte.valueOf((byte) data.length), data, null);
        if (enableTunnelMode) {
            setTunnelMode(command);
        }
        return command;
    }

    public static boolean isSuccessResponse(byte[] responseApdu) {
        if (responseApdu == null) {
            return false;
        }
        if (responseApdu.length < SW_SUCCESS.length) {
            return false;
        }
        // Compares the last two bytes with SW_SUCCESS from the end, so any data before them is
        // ignored and a bare two-byte status also passes.
        for (int i = 0; i < SW_SUCCESS.length; i++) {
            if (responseApdu[(responseApdu.length - 1) - i] != SW_SUCCESS[(SW_SUCCESS.length - 1) - i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] createOffsetParam(short offset) {
        // Big-endian split: offset 2048 gives P1 8 and P2 0, and offset 2296 gives P1 8 and P2
        // 248, stored as -8.
        return new byte[]{(byte) (offset >>> 8), (byte) (offset & 255)};
    }

    private static byte[] createCommand(byte CLA, byte INS, byte P1, byte P2, Byte Lc, byte[] data, Byte Le) {
        // Size is four header bytes, plus one for Lc, plus the data length, plus one for Le; a
        // read is 5 bytes and a write of 10 data bytes is 15.
        int capduSize = CAPDU_HEADER_SIZE + (Lc != null ? 1 : 0) + (data != null ? data.length : 0);
        if (Le != null) {
            capduSize++;
        }
        byte[] command = new byte[capduSize];
        command[CAPDU_POS_CLA] = CLA;
        command[CAPDU_POS_INS] = INS;
        command[CAPDU_POS_P1] = P1;
        command[CAPDU_POS_P2] = P2;
        int pos = CAPDU_HEADER_SIZE;
        if (Lc != null) {
            command[CAPDU_POS_LC] = Lc.byteValue();
            pos = CAPDU_POS_DATA;
        }
        if (data != null) {
            for (byte param : data) {
                command[pos] = param;
                pos++;
            }
        }
        // Le lands right after the data, or at index 4 when there is no Lc.
        if (Le != null) {
            command[pos] = Le.byteValue();
        }
        return command;
    }

    // Keeps the lower nibble of P1 and sets its upper nibble to 0x4
    private static void setTunnelMode(byte[] apdu) {
        if (apdu != null && apdu.length >= 2) {
            // Example: P1 8 from offset 2048 becomes 72. Any offset bits above the low nibble of
            // P1 are lost, so offsets of 4096 or more do not survive tunnel mode.
            apdu[CAPDU_POS_P1] = (byte) ((apdu[CAPDU_POS_P1] & 15) | 64);
        }
    }
}
