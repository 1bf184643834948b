package com.fenriria.sdk.utils;

import com.fenriria.pathlog.CoreLog;

import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;

/**
 * Ant logger for script/runit.xml: every message is printed as DefaultLogger does and is also
 * written to the core log.
 */
public class JavaForkOutputLogger extends DefaultLogger {

	@Override
	protected void printMessage(String message, PrintStream stream, int priority) {
		super.printMessage(message, stream, priority);
		CoreLog.info("runit : " + message.trim());
	}
}
