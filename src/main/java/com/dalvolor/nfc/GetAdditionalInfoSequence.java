/*
 * Reads a variable-length block from an IsoDep tag over one connection. A write command carrying
 * one function byte opens the exchange, and a two-byte read at 0 gives the total length. Chunks of
 * at most 251 bytes are then read from 2048 onward into one buffer. Every failure returns null: no
 * IsoDep, a non-success status, a wrong data length, an IOException or a cancel. cancel() may come
 * from another thread and is checked before each chunk.
 */
package com.dalvolor.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.dalvolor.logger.Logger;

import java.io.IOException;

public class GetAdditionalInfoSequence {
	private static final String TAG = GetAdditionalInfoSequence.class.getSimpleName();
	private static final byte[] FUNCTION_TYPE_GET_ADDITIONAL_INFO = { (byte) 0x01 };
	private static final int SIZE_GET_SIZE = 2;
	private static final int SIZE_MAX_READ_DATA = 251;
	
	private boolean mIsCancelled = false;
	public void cancel() {
		mIsCancelled = true;
	}
	
	/**
	 * IsoDep.get gives null for tags without that technology, so such tags are rejected before any
	 * connection is made.
	 */
	public byte[] execute(final Tag tag) {
		IsoDep isoDep = IsoDep.get(tag);
		if(null == isoDep) {
			return null;
		}
		
		// Keeps close() in the finally block limited to the case where connect() succeeded.
		boolean isConnected = false;
		try {
			isoDep.connect();
			isConnected = true;
			byte[] response;
			
			// 写入命令准备
			byte[] writecmd = ApduHelper.createWriteCommand((short)0, FUNCTION_TYPE_GET_ADDITIONAL_INFO, true);
			// 发送命令 
			response = transceive(isoDep, writecmd);
			if(!ApduHelper.isSuccessResponse(response)) {
				Logger.logErrorMessage(TAG + "not success response");
				return null;
			}
			
			// 读取数据大小
			byte[] readcmd = ApduHelper.createReadCommand((short)0, (byte)SIZE_GET_SIZE, true);
			// 发送命令 
			response = transceive(isoDep, readcmd);
			if(!ApduHelper.isSuccessResponse(response)) {
				Logger.logErrorMessage(TAG + "not success response.");
				return null;
			}
			byte[] totalSizeData = ApduHelper.getResponseData(response);
			if(null == totalSizeData || totalSizeData.length != SIZE_GET_SIZE) {
				Logger.logErrorMessage(TAG + "innvalid size");
				return null;
			}
			
			// 读取data
			int totalSize = ((totalSizeData[0] & 0xff) << 8) + (totalSizeData[1] & 0xff);
			if(totalSize <= 0) {
				Logger.logErrorMessage(TAG + "size is zero");
				return null;
			}
			byte[] buff = new byte[totalSize];
			int offset = 0;
			int nowReadSize;
			short adr = 2048;
			boolean isEnd = false;
			while(!isEnd) {
				// check cancel
				if(isCancelled()) {
					Logger.logErrorMessage(TAG + "cancelled");
					return null;
				}
				
				// Each chunk is min(251, remaining): for 300 bytes the reads are 251 at adr 2048,
				// then 49 at adr 2299, after which totalSize reaches 0 and the loop ends.
				nowReadSize = SIZE_MAX_READ_DATA;
				if(totalSize < nowReadSize) {
					nowReadSize = totalSize;
				}
				
				readcmd = ApduHelper.createReadCommand(adr, (byte) (nowReadSize & 0xff), true);
				response = transceive(isoDep, readcmd);
				if(!ApduHelper.isSuccessResponse(response)) {
					Logger.logErrorMessage(TAG + "not success response.");
					return null;
				}
				byte[] responseData = ApduHelper.getResponseData(response);
				// A chunk of any other length aborts the whole read, so buff never has a gap or
				// overruns.
				if(null == responseData || responseData.length != nowReadSize) {
					Logger.logErrorMessage(TAG + "invalid response data");
					return null;
				}
				System.arraycopy(responseData, 0, buff, offset, responseData.length);
				
				offset += nowReadSize;
				totalSize -= nowReadSize;
				adr += nowReadSize;
				if(0 >= totalSize) {
					isEnd = true;
					break;
				}
			}
			
			return buff;
		} catch (IOException e) {
			Logger.logErrorMessage(TAG + "IOException");
		} finally {
			if(isConnected) {
				try {
					isoDep.close();
				} catch (IOException ex) {
					Logger.logErrorMessage(TAG + "IOException when close()");
				}
			}
		}
		return null;
	}
	
	private boolean isCancelled() {
		return mIsCancelled;
	}
	
	private byte[] transceive(IsoDep isoDep, byte[] cmd) throws IOException {
		return isoDep.transceive(cmd);
	}
}
