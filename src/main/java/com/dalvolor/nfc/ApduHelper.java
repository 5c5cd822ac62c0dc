package com.dalvolor.nfc;

import java.util.Arrays;

/**
 * Builds and parses short APDUs. A command is CLA INS P1 P2 [Lc] [data] [Le], and a response is
 * data followed by two status bytes.
 */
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

    public static byte[] getIns(byte[] commandApdu) {
        if (commandApdu != null && 1 < commandApdu.length) {
            return new byte[]{commandApdu[1]};
        }
        return null;
    }

    /**
     * Lc at index 4 is read as a signed byte, so only 1 to 127 data bytes can be returned. Zero,
     * larger values or a truncated APDU give null.
     */
    public static byte[] getCommandData(byte[] commandApdu) {
        int lc;
        if (commandApdu != null && 4 < commandApdu.length && (lc = commandApdu[4]) > 0 && 5 + lc <= commandApdu.length) {
            return Arrays.copyOfRange(commandApdu, 5, lc + 5);
        }
        return null;
    }

    /**
     * Needs at least one data byte, so a status-only response gives null.
     */
    public static byte[] getResponseData(byte[] responseApdu) {
        if (responseApdu != null && 2 < responseApdu.length) {
            return Arrays.copyOfRange(responseApdu, 0, responseApdu.length - 2);
        }
        return null;
    }

    public static byte[] createSimpleResponse(byte SW1, byte SW2) {
        return createResponse(null, SW1, SW2);
    }

    /**
     * Null data yields just the two status bytes.
     */
    public static byte[] createResponse(byte[] data, byte SW1, byte SW2) {
        int resDataSize = data != null ? data.length + 2 : 2;
        byte[] response = new byte[resDataSize];
        if (2 < resDataSize) {
            System.arraycopy(data, 0, response, 0, data.length);
        }
        response[resDataSize - 2] = SW1;
        response[resDataSize - 1] = SW2;
        return response;
    }

    /**
     * Has no Lc or data, and the expected length goes in the Le slot, making a 5-byte command.
     */
    public static byte[] createReadCommand(short offset, byte dataSize, boolean enableTunnelMode) {
        byte[] offsetParam = createOffsetParam(offset);
        byte[] command = createCommand(CLA_NORMAL, INS_READ, offsetParam[0], offsetParam[1], null, null, Byte.valueOf(dataSize));
        if (enableTunnelMode) {
            setTunnelMode(command);
        }
        return command;
    }

    /**
     * For example, 248 data bytes give a 253-byte command, with the length cast into the one-byte
     * Lc.
     */
    public static byte[] createWriteCommand(short offset, byte[] data, boolean enableTunnelMode) {
        byte[] offsetParam = createOffsetParam(offset);
        byte[] command = createCommand(CLA_NORMAL, INS_WRITE, offsetParam[0], offsetParam[1], Byte.valueOf((byte) data.length), data, null);
        if (enableTunnelMode) {
            setTunnelMode(command);
        }
        return command;
    }

    /**
     * Only the last two bytes are compared, so the trailing status decides the result whatever the
     * data holds.
     */
    public static boolean isSuccessResponse(byte[] responseApdu) {
        if (responseApdu == null) {
            return false;
        }
        if (responseApdu.length < SW_SUCCESS.length) {
            return false;
        }
        for (int i = 0; i < SW_SUCCESS.length; i++) {
            if (responseApdu[(responseApdu.length - 1) - i] != SW_SUCCESS[(SW_SUCCESS.length - 1) - i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] createOffsetParam(short offset) {
        // Splits the offset big-endian. For example, 2048 gives P1 0x08 and P2 0x00.
        return new byte[]{(byte) (offset >>> 8), (byte) (offset & 255)};
    }

    private static byte[] createCommand(byte CLA, byte INS, byte P1, byte P2, Byte Lc, byte[] data, Byte Le) {
        int capduSize = 4 + (Lc != null ? 1 : 0) + (data != null ? data.length : 0);
        if (Le != null) {
            capduSize++;
        }
        byte[] command = new byte[capduSize];
        command[0] = CLA;
        command[1] = INS;
        command[2] = P1;
        command[3] = P2;
        int pos = 4;
        if (Lc != null) {
            command[4] = Lc.byteValue();
            pos = 4 + 1;
        }
        if (data != null) {
            for (byte param : data) {
                command[pos] = param;
                pos++;
            }
        }
        if (Le != null) {
            command[pos] = Le.byteValue();
        }
        return command;
    }

    // Keeps the lower nibble of P1 and sets its upper nibble to 0x4
    private static void setTunnelMode(byte[] apdu) {
        if (apdu != null && apdu.length >= 2) {
            // For example, P1 0x08 becomes 0x48, and P1 0x00 becomes 0x40.
            apdu[2] = (byte) ((apdu[2] & 15) | 64);
        }
    }
}
