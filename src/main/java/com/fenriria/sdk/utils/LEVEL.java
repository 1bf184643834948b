package com.fenriria.sdk.utils;

/**
 * Log levels understood by CoreLog.
 */
public enum LEVEL {
	INFO, ERROR, DEBUG, FATAL
}
