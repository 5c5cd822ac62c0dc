/*
 * Answers incoming command APDUs as the card side of a four-step IC card login, with one call of
 * execute per command. The expected order is SELECT of AID, SELECT of FILE_ID, WRITE of a 32-byte
 * challenge, then READ, which returns the challenge joined with the stored card reader ID and
 * encrypted by NativeLibrary. mState carries progress between calls, and mEncryptedIdData carries
 * the result from the WRITE step to the READ step. NVDataManager supplies the enable setting and
 * the ID and keeps a count of completed reads. A command that is out of order or malformed gets
 * the error status and leaves the instance in STATE_ERROR.
 */
package com.dalvolor.nfc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrera.pagescopemobile.NativeLibrary;
import com.dalvolor.osnativefuncs.NVDataManager;

import java.io.IOException;
import java.util.Arrays;

public class CardReaderAuthSequence {
    private static final String DEFAULT_STRING = "The IC Card Authentication Setting is OFF.";
    private static final String RES_SOUND = "buzzer0002";
    private static final int SIZE_RANDOM_DATA = 32;
    /**
     * No case handles STATE_ERROR or STATE_READED_ID, so once either is reached every later
     * command gets the error response; nothing here resets mState.
     */
    private static final int STATE_ERROR = 9999;
    private static final int STATE_INIT = 0;
    private static final int STATE_READED_ID = 12;
    private static final int STATE_SELECTED_APP = 1;
    private static final int STATE_SELECTED_FILE = 10;
    private static final int STATE_WRITED_RANDOM = 11;
    private static String TAG = "CardReaderAuthSequence";
    private static final String sENCRYPTED_KEY = "YOUR_CARD_READER_AUTH_KEY";
    private byte[] mEncryptedIdData;
    private int mState = STATE_INIT;
    private int CARD_READER_AUTH_SETTING_ON = 1;
    private int CARD_READER_AUTH_SETTING_OFF = 0;
    private static final byte[] SW_SUCCESS = {-112, 0};
    private static final byte[] SW_ERROR = {106, -127};
    private static final byte[] AID = {-45, -110, 16, 0, 117, 0, 1};
    private static final byte[] FILE_ID = {0, 1};

    public byte[] execute(Context context, byte[] commandApdu) {
        // Starts as the error response and is replaced only on the success path of the current
        // state.
        byte[] resApdu = createErrorResponse();
        switch (this.mState) {
            case STATE_INIT:
                // Each case moves to STATE_ERROR before validating, so any failed check leaves the
                // machine there without a separate error branch.
                this.mState = STATE_ERROR;
                byte[] ins = ApduHelper.getIns(commandApdu);
                if (ins != null && ins[0] == ApduHelper.INS_SELECT) {
                    byte[] data = ApduHelper.getCommandData(commandApdu);
                    if (Arrays.equals(AID, data)) {
                        // A correct AID with the setting off still fails, but unlike a wrong AID
                        // it also beeps and shows a toast, using the asset string or
                        // DEFAULT_STRING when that lookup is empty.
                        if (isEnableSetting(context)) {
                            resApdu = createSuccessResponse();
                            this.mState = STATE_SELECTED_APP;
                            break;
                        } else {
                            playSound(context, RES_SOUND);
                            String message = NfcUtil.getValueFromAssetString(context, "IDS_ALERT_IC_CARD_SETTING_OFF");
                            if (TextUtils.isEmpty(message)) {
                                message = DEFAULT_STRING;
                            }
                            Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        }
                    }
                }
                break;
            case STATE_SELECTED_APP:
                this.mState = STATE_ERROR;
                byte[] ins2 = ApduHelper.getIns(commandApdu);
                if (ins2 != null && ins2[0] == ApduHelper.INS_SELECT) {
                    byte[] data2 = ApduHelper.getCommandData(commandApdu);
                    if (Arrays.equals(FILE_ID, data2)) {
                        resApdu = createSuccessResponse();
                        this.mState = STATE_SELECTED_FILE;
                        break;
                    }
                }
                break;
            case STATE_SELECTED_FILE:
                this.mState = STATE_ERROR;
                byte[] ins3 = ApduHelper.getIns(commandApdu);
                if (ins3 != null && ins3[0] == ApduHelper.INS_WRITE) {
                    byte[] data3 = ApduHelper.getCommandData(commandApdu);
                    // The challenge must be exactly SIZE_RANDOM_DATA bytes, and a missing stored
                    // ID also fails this step.
                    if (data3 != null && data3.length == SIZE_RANDOM_DATA) {
                        this.mEncryptedIdData = getEncryptedId(data3);
                        if (this.mEncryptedIdData != null) {
                            resApdu = createSuccessResponse();
                            this.mState = STATE_WRITED_RANDOM;
                            break;
                        }
                    }
                }
                break;
            case STATE_WRITED_RANDOM:
                this.mState = STATE_ERROR;
                byte[] ins4 = ApduHelper.getIns(commandApdu);
                if (ins4 != null && ins4[0] == ApduHelper.INS_READ) {
                    // The Le of the READ command is not checked; the reply is the whole encrypted
                    // ID plus the success status bytes.
                    resApdu = ApduHelper.createResponse(this.mEncryptedIdData, SW_SUCCESS[0], SW_SUCCESS[1]);
                    this.mState = STATE_READED_ID;
                    // Counted only after all four steps have completed.
                    analyticsIcCardAuthCountUp(context);
                    break;
                }
                break;
        }
        return resApdu;
    }

    private byte[] createSuccessResponse() {
        return ApduHelper.createSimpleResponse(SW_SUCCESS[0], SW_SUCCESS[1]);
    }

    private byte[] createErrorResponse() {
        return ApduHelper.createSimpleResponse(SW_ERROR[0], SW_ERROR[1]);
    }

    private boolean isEnableSetting(Context context) {
        NVDataManager.initialize(context);
        // A missing key reads as OFF, and only a stored value of exactly 1 turns the login on; any
        // other number counts as off.
        int isCardReaderAuth = NVDataManager.getInt(NfcUtil.NVDATA_KEY.CARDREADER_SETTING_KEY, this.CARD_READER_AUTH_SETTING_OFF);
        if (isCardReaderAuth == this.CARD_READER_AUTH_SETTING_ON) {
            return true;
        }
        return false;
    }

    private byte[] getEncryptedId(byte[] data) {
        String randomData = new String(data);
        // There is no initialize call here; in the normal order, isEnableSetting has already
        // called NVDataManager.initialize during the STATE_INIT step.
        String id = NVDataManager.getString(NfcUtil.NVDATA_KEY.CARDREADER_ID_KEY, null);
        if (id == null) {
            return null;
        }
        String integratedData = randomData + id;
        NativeLibrary nativeLibrary = new NativeLibrary();
        return nativeLibrary.EncryptPassWordBinary(sENCRYPTED_KEY, integratedData);
    }

    public static void playSound(Context context, String resName) {
        // A null context or an empty name plays nothing.
        if (context == null || resName == null || resName.length() <= 0) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The player is released when the sound ends, or at once when it cannot play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        try {
            // The sound is looked up by name among the raw resources of the app's own package.
            int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
            // The stream type is set before prepare, so the sound plays on the notification
            // stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.start();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions, because the success path returns after
        // start and leaves release to the completion listener.
        mediaPlayer.release();
    }

    private void analyticsIcCardAuthCountUp(Context context) {
        if (context == null) {
            return;
        }
        NVDataManager.initialize(context);
        int count = NVDataManager.getInt(NfcUtil.NVDATA_KEY.CARDREADER_AUTH_COUNT, 0);
        // Read, add one, write back: a stored count of 4 becomes 5, and a missing count starts
        // from 0, so the first success stores 1.
        NVDataManager.putInt(NfcUtil.NVDATA_KEY.CARDREADER_AUTH_COUNT, count + 1);
    }
}
