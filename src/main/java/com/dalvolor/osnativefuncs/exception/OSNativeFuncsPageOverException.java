/*
 * Checked exception holding an optional message in its own public field, not the superclass
 * message.
 */
package com.dalvolor.osnativefuncs.exception;

public class OSNativeFuncsPageOverException extends Exception {

	public String mErrorMsg;

	public OSNativeFuncsPageOverException() {
		mErrorMsg = null;
	}

	public OSNativeFuncsPageOverException(String message) {
		mErrorMsg = message;
	}
}
