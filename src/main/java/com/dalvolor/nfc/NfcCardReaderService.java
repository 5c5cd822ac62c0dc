/*
 * Answers card-reader APDUs under Android host card emulation by passing each command to one
 * CardReaderAuthSequence, created on the first command of a link and dropped on deactivation so
 * the next link starts fresh.
 */
package com.dalvolor.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

public class NfcCardReaderService extends HostApduService {
	private static final String TAG = NfcCardReaderService.class.getSimpleName();
	
	private long timer = 0;
	private CardReaderAuthSequence mCardReaderSequence;
	
	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		if(null == mCardReaderSequence) {
			mCardReaderSequence = new CardReaderAuthSequence();
		}
		return mCardReaderSequence.execute(this, commandApdu);
	}
	
	@Override
	public void onDeactivated(int reason) {
		mCardReaderSequence = null;
	}
}
