package com.fenriria.sdk.exception;

import java.io.IOException;

/**
 * Configuration error. Extends IOException, so a method declaring IOException may raise it.
 */
public class PathwayConfigException extends IOException {
	public PathwayConfigException(String msg) {
		super(msg);
	}
}
