/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.fenriria.sdk.exception;

public class PathwayMessageFieldException extends Exception {
	public PathwayMessageFieldException(String msg) {
		super(msg);
	}
}
