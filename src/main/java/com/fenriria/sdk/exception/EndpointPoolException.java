package com.fenriria.sdk.exception;

/**
 * Checked exception raised when the connector pool cannot hand out a usable connector.
 */
public class EndpointPoolException extends Exception {
	public EndpointPoolException(String msg) {
		super(msg);
	}
}
