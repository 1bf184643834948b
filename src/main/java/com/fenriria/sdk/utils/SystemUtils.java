package com.fenriria.sdk.utils;

public class SystemUtils {
	/** line terminator of this platform */
	public static final String LINE_TERM = System.lineSeparator();
}
