package com.fenriria.pathlog;

import com.fenriria.booster.Pathway;
import com.fenriria.sdk.utils.LEVEL;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;

/**
 * <p>
 * Core Application File Logger.
 * In development mode messages go to the console, otherwise to the "core" log4j logger.
 * </p>
 */
public class CoreLog {

	/**
	 * Core Logger - INFO Level - Throwable with context
	 * 
	 * @param e
	 * @param traceNumber
	 */
	public static void info(Throwable e, String traceNumber) {
		// The Throwable overloads format the exception with reformat and pass the multi-line text
		// to print at the matching level.
		CoreLog.print(LEVEL.INFO, reformat(e, traceNumber));
	}

	/**
	 * Core Logger - ERROR Level - Throwable with context
	 * 
	 * @param e
	 * @param traceNumber
	 */
	public static void error(Throwable e, String traceNumber) {
		CoreLog.print(LEVEL.ERROR, reformat(e, traceNumber));
	}

	/**
	 * Core Logger - DEBUG Level - Throwable with context
	 * 
	 * @param e
	 * @param traceNumber
	 */
	public static void debug(Throwable e, String traceNumber) {
		CoreLog.print(LEVEL.DEBUG, reformat(e, traceNumber));
	}

	/**
	 * Core Logger - FATAL Level - Throwable with context
	 * 
	 * @param e
	 * @param traceNumber
	 */
	public static void fatal(Throwable e, String traceNumber) {
		CoreLog.print(LEVEL.FATAL, reformat(e, traceNumber));
	}

	/**
	 * Core Logger for Development - with LocationInfo reference 
	 * : logs "class/method:line message" at INFO level
	 * 
	 * @param location
	 * @param message
	 */
	public static void dev(LocationInfo location, String message) {
		// Produces "class/method:line message" at INFO, for example "Foo/bar:42 started"; a null
		// message is appended as the text "null".
		CoreLog.info(new StringBuilder(String.valueOf(location.getClassName())).append("/").append(location.getMethodName()).append(":")
				.append(location.getLineNumber()).append(" ").append(message).toString());
	}

	/**
	 * Core Log Reformatter 
	 * : formats the Throwable and its stack trace into a String for logging
	 * 
	 * @param e
	 * @param traceNumber
	 * @return String
	 */
	public static String reformat(Throwable e, String traceNumber) {
		StringBuffer sb = new StringBuffer();

		// The first line is the throwable's toString with the trace number in parentheses, for
		// example "java.io.IOException: closed(TR01)".
		sb.append(new StringBuilder(e.toString()).append("(").append(traceNumber).append(")").toString());
		sb.append("\n");

		StackTraceElement[] element = e.getStackTrace();
		// Each stack frame of this throwable gives one "\tat frame" line ending in a newline;
		// frames of causes are not appended.
		for (int idx = 0; idx < element.length; idx++) {
			sb.append("\tat ");
			sb.append(element[idx].toString());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Core Logger - INFO Level
	 * 
	 * @param outStr
	 */
	public static void info(String outStr) {
		log(LEVEL.INFO, outStr);
	}

	/**
	 * Core Logger - ERROR Level
	 * 
	 * @param outStr
	 */
	public static void error(String outStr) {
		log(LEVEL.ERROR, outStr);
	}

	/**
	 * Core Logger - DEBUG Level
	 * 
	 * @param outStr
	 */
	public static void debug(String outStr) {
		log(LEVEL.DEBUG, outStr);
	}

	/**
	 * Core Logger - DEBUG Level 
	 * : appends the debug source after the message
	 * 
	 * @param debugSource
	 * @param outStr
	 */
	public static void debug(String debugSource, String outStr) {
		// The source follows the message after a single space.
		CoreLog.log(LEVEL.DEBUG, outStr + " " + debugSource);
	}

	/**
	 * Core Logger - FATAL Level
	 * @param outStr
	 */
	public static void fatal(String outStr) {
		log(LEVEL.FATAL, outStr);
	}

	/**
	 * Core Logger - INFO Level -
	 * logs only when logOnOff is true
	 * @param logOnOff
	 * @param outStr
	 */
	public static void log(boolean logOnOff, String outStr) {
		// When false nothing is written; when true the level is always INFO.
		if (logOnOff) {
			log(LEVEL.INFO, outStr);
		}
	}

	/**
	 * Core Logger - given Level
	 * 
	 * @param level
	 * @param outStr
	 */
	public static void log(LEVEL level, String outStr) {
		print(level, outStr);
	}

	/**
	 * Core Logger - Print Service
	 * 
	 * @param level
	 * @param outStr
	 */
	public static void print(LEVEL level, String outStr) {
		// In devMode only ERROR goes to stderr and every other level goes to stdout, so DEBUG
		// always prints and no log4j level filtering applies.
		if (Pathway.devMode) {
			switch (level) {
			case ERROR: // STDERR
				System.err.println(outStr);
				break;
			default: // STDOUT
				System.out.println(outStr);
			}
		} else {
			// Logger Write
			switch (level) {
			case INFO: // INFO(default) Level
				Logger.getLogger("core").info(outStr);
				break;
			case ERROR: // ERROR Level
				Logger.getLogger("core").error(outStr);
				break;
			case DEBUG: // DEBUG Level
				Logger.getLogger("core").debug(outStr);
				break;
			case FATAL: // FATAL Level
				Logger.getLogger("core").fatal(outStr);
				break;
			}
		}
	}

}
