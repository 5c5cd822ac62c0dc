package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.dalvolor.logger.Logger;

import java.io.IOException;

/**
 * Reads the MFP's additional information from an NTAG active tag (MifareUltralight): the twin of
 * GetAdditionalInfoSequence, with the tunnel's two areas carried over NTAG pages of 4 bytes.
 * Page layout:
 *   pages  4-31  the tag's NDEF message, left alone here.
 *   pages 32-39  control area, the tunnel's offset 0 (32 bytes). The phone writes the function
 *                type 0x01 to byte 0 of page 32; the MFP answers with the data size in bytes 0-1
 *                of page 32 (big-endian).
 *   pages 40-    data area, the tunnel's offset 2048. The data (tag ID, newline, cipher) is read
 *                4 pages (16 bytes) at a time.
 * Returns null on any failure, cancel or IOException (NTAG reports a refused command as one).
 */
public class NtagAdditionalInfoSequence {
	private static final String TAG = NtagAdditionalInfoSequence.class.getSimpleName();
	/**
	 * Only byte 0 carries the type; the rest of page 32 is written as zeros.
	 */
	private static final byte[] FUNCTION_TYPE_GET_ADDITIONAL_INFO = { (byte) 0x01, 0, 0, 0 };
	private static final int PAGE_CONTROL = 32;
	private static final int PAGE_DATA = 40;
	private static final int SIZE_READ_PAGES = 16;
	
	/**
	 * Never reset, so a cancelled instance returns null from every later execute that reaches the
	 * data loop.
	 */
	private boolean mIsCancelled = false;
	public void cancel() {
		mIsCancelled = true;
	}
	
	public byte[] execute(final Tag tag) {
		MifareUltralight ntag = MifareUltralight.get(tag);
		if(null == ntag) {
			return null;
		}
		
		boolean isConnected = false;
		try {
			ntag.connect();
			isConnected = true;
			
			// Write the function type, then read the data size
			ntag.writePage(PAGE_CONTROL, FUNCTION_TYPE_GET_ADDITIONAL_INFO);
			// Of the 16 bytes read, only the first two are used.
			byte[] pages = ntag.readPages(PAGE_CONTROL);
			// Example: bytes 0x01 0x2C give 300; the result is always 0 to 65535.
			int totalSize = ((pages[0] & 0xff) << 8) + (pages[1] & 0xff);
			// The masked size is never negative, so this only catches 0.
			if(totalSize <= 0) {
				Logger.logErrorMessage(TAG + "size is zero");
				return null;
			}
			
			// Read the data
			byte[] buff = new byte[totalSize];
			// Example: 300 bytes take 19 reads, of pages 40, 44, … 112.
			for(int offset = 0, page = PAGE_DATA; offset < totalSize; offset += SIZE_READ_PAGES, page += 4) {
				if(mIsCancelled) {
					Logger.logErrorMessage(TAG + "cancelled");
					return null;
				}
				pages = ntag.readPages(page);
				// Math.min trims the last read: for 300 bytes, the last read copies 300 - 288 = 12
				// bytes, so buff is not overrun.
				System.arraycopy(pages, 0, buff, offset, Math.min(SIZE_READ_PAGES, totalSize - offset));
			}
			return buff;
		} catch (IOException e) {
			Logger.logErrorMessage(TAG + "IOException");
		} finally {
			if(isConnected) {
				try {
					ntag.close();
				} catch (IOException ex) {
					Logger.logErrorMessage(TAG + "IOException when close()");
				}
			}
		}
		// Reached only after an IOException; every other path returns inside the try.
		return null;
	}
}
