package com.fenriria.sdk.exception;

/**
 * Checked exception raised while decoding when the buffer holds fewer bytes than the message needs.
 */
public class DecoderNeedDataException extends Exception {
	public DecoderNeedDataException(String msg) {
		super(msg);
	}
}
