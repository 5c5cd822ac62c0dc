package com.dalvolor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * STAND-IN for the MFP's active NFC tag, a device outside the app: the memory that the phone and
 * the MFP behind the tag share.
 * The phone reaches it as IsoDep (tunnel-mode READ/WRITE APDUs with a 12-bit offset, control
 * area at 0, data area at 2048) or as NTAG (MifareUltralight pages of 4 bytes, control area at
 * page 32, data area at page 40); the shadows below carry both onto the memory. When the phone
 * writes a function type to the control area the MFP answers there: 0x01 with the size of its
 * additional information, which it puts in the data area; 0 with its 32-byte challenge.
 * The shadows are registered for every run in robolectric.properties. A run makes the tag with
 * {@code new ActiveTag(ntag)} and hands its {@code tag} to the app in a discovery intent, as
 * Android's NFC service does; a Tag that no ActiveTag was made for behaves as Robolectric's own.
 */
public class ActiveTag {

    public final byte[] challenge = "0123456789abcdefghijklmnopqrstuv".getBytes();
    public final Tag tag;
    /** "TAGID\n" + cipher, as the MFP hands it out. */
    public byte[] additionalInfo;
    /** A tag that refuses every command: IsoDep answers 6A 81, NTAG does not acknowledge. */
    public boolean refuse;
    /** When set, reads wait until it opens: the MFP is still busy answering. */
    public volatile CountDownLatch gate;
    private final byte[] memory = new byte[4096];
    private final int control;
    private final int data;

    public ActiveTag(boolean ntag) {
        control = ntag ? 32 * 4 : 0;
        data = ntag ? 40 * 4 : 2048;
        tag = Tag.createMockTag(new byte[] {4, 0x11, 0x22, 0x33},
                new int[] {ntag ? TagTechnology.MIFARE_ULTRALIGHT : TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        ((ShadowTag) Shadow.extract(tag)).device = this;
    }

    /** What the phone wrote to the data area: the cipher behind its 2-byte length. */
    public byte[] received() {
        int length = (memory[data] & 0xff) << 8 | memory[data + 1] & 0xff;
        return Arrays.copyOfRange(memory, data + 2, data + 2 + length);
    }

    void write(int at, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, at, bytes.length);
        if (at == control && bytes[0] == 1) {
            System.arraycopy(additionalInfo, 0, memory, data, additionalInfo.length);
            memory[control] = (byte) (additionalInfo.length >> 8);
            memory[control + 1] = (byte) additionalInfo.length;
        } else if (at == control && bytes[0] == 0) {
            System.arraycopy(challenge, 0, memory, control, challenge.length);
        }
    }

    byte[] read(int at, int length) {
        try {
            // Waits without limit, where a real IsoDep or MifareUltralight transceive gives up
            // with an IOException once its timeout passes.
            if (gate != null) {
                gate.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Arrays.copyOfRange(memory, at, at + length);
    }

    static ActiveTag of(Tag tag) {
        return ((ShadowTag) Shadow.extract(tag)).device;
    }

    @Implements(Tag.class)
    public static class ShadowTag {
        ActiveTag device;
    }

    @Implements(IsoDep.class)
    public static class ShadowTunnel extends ShadowIsoDep {
        private ActiveTag device;

        @Implementation
        protected void __constructor__(Tag tag) {
            device = of(tag);
        }

        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            if (device == null) {
                return super.transceive(apdu);
            }
            int offset = (apdu[2] & 0x0f) << 8 | apdu[3] & 0xff;
            int length = apdu[4] & 0xff;
            if (device.refuse || (apdu[2] & 0xf0) != 0x40) {
                return new byte[] {0x6a, (byte) 0x81};
            }
            byte[] answer = new byte[0];
            if (apdu[1] == (byte) 0xd6) { // WRITE; 0xb0 is READ
                device.write(offset, Arrays.copyOfRange(apdu, 5, 5 + length));
            } else {
                answer = device.read(offset, length);
            }
            answer = Arrays.copyOf(answer, answer.length + 2);
            answer[answer.length - 2] = (byte) 0x90;
            return answer;
        }
    }

    /** MifareUltralight as the framework has it, for a tag with no ActiveTag behind it. */
    @ForType(MifareUltralight.class)
    interface Ultralight {
        @Direct
        void __constructor__(Tag tag);

        @Direct
        byte[] readPages(int page);

        @Direct
        void writePage(int page, byte[] bytes);
    }

    @Implements(MifareUltralight.class)
    public static class ShadowNtag extends ShadowBasicTagTechnology {
        @RealObject
        private MifareUltralight ntag;
        private ActiveTag device;

        @Implementation
        protected void __constructor__(Tag tag) {
            device = of(tag);
            if (device == null) {
                reflector(Ultralight.class, ntag).__constructor__(tag);
            }
        }

        @Implementation
        protected byte[] readPages(int page) throws IOException {
            if (device == null) {
                return reflector(Ultralight.class, ntag).readPages(page);
            }
            // The framework throws IllegalStateException until connect() is called; a tag with an
            // ActiveTag behind it needs no connect here.
            if (device.refuse) {
                throw new IOException("Transceive failed");
            }
            return device.read(page * 4, 16);
        }

        @Implementation
        protected void writePage(int page, byte[] bytes) throws IOException {
            if (device == null) {
                reflector(Ultralight.class, ntag).writePage(page, bytes);
                return;
            }
            if (device.refuse || bytes.length != 4) {
                throw new IOException("Transceive failed");
            }
            device.write(page * 4, bytes);
        }
    }
}
