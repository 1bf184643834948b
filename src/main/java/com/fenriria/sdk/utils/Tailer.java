package com.fenriria.sdk.utils;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.input.TailerListener;

/**
 * Follows a file as it grows, handing each new line to the listener; commons-io does the work.
 */
public class Tailer extends org.apache.commons.io.input.Tailer {

	public Tailer(File file, TailerListener listener, long delayMillis, boolean end, boolean reOpen) {
		super(file, listener, delayMillis, end, reOpen);
	}

	public Tailer(File file, Charset charset, TailerListener listener, long delayMillis, boolean end, boolean reOpen, int bufSize) {
		super(file, charset, listener, delayMillis, end, reOpen, bufSize);
	}

	/**
	 * Creates a tailer and starts it on a daemon thread.
	 */
	public static Tailer create(File file, Charset charset, TailerListener listener, long delayMillis, boolean end, boolean reOpen, int bufSize) {
		Tailer tailer = new Tailer(file, charset, listener, delayMillis, end, reOpen, bufSize);
		Thread thread = new Thread(tailer, "Tailer " + file.getName());
		thread.setDaemon(true);
		thread.start();
		return tailer;
	}
}
