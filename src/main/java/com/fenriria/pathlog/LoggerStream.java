package com.fenriria.pathlog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes each line printed to it to the logger at the given level. A line printed while that
 * logger is already writing on the same thread (log4j reporting its own trouble) goes to the
 * original stream instead, so it cannot loop back into the logger.
 */
public class LoggerStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final PrintStream original;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final ThreadLocal<Boolean> logging = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public LoggerStream(Logger logger, Level level, PrintStream original) {
		this.logger = logger;
		this.level = level;
		this.original = original;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			flushLine();
		} else {
			line.write(b);
		}
	}

	private void flushLine() {
		String text = line.toString();
		line.reset();
		if (text.endsWith("\r")) {
			text = text.substring(0, text.length() - 1);
		}
		if (logging.get()) {
			original.println(text);
			return;
		}
		logging.set(Boolean.TRUE);
		try {
			logger.log(level, text);
		} finally {
			logging.set(Boolean.FALSE);
		}
	}
}
