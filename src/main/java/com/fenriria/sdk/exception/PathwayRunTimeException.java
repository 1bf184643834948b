/*
 * Unchecked exception offering the four usual Throwable constructors; getId returns 1 for every
 * instance, whatever the message or cause.
 */
package com.fenriria.sdk.exception;

@SuppressWarnings("serial")
public class PathwayRunTimeException extends RuntimeException{
	public short getId() {
		return 1;
	}

	public PathwayRunTimeException() {
	}

	public PathwayRunTimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public PathwayRunTimeException(String message) {
		super(message);
	}
	
	public PathwayRunTimeException(Throwable cause) {
		super(cause);
	}
}
