/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.fenriria.sdk.exception;

public class PathwaySessionException extends Exception {
	public PathwaySessionException(String msg) {
		super(msg);
	}
}
