/*
 * Checked exception holding only a message string, passed unchanged to Exception.
 */
package com.fenriria.sdk.exception;

public class UnknownMessageFormatException extends Exception {
	public UnknownMessageFormatException(String msg) {
		super(msg);
	}
}
