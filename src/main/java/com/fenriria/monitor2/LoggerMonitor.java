/*
 * Tails the file named by a LoggerListener on a daemon thread and hands each new line to that
 * listener. start logs the path to CoreLog first and then builds the Tailer from the fixed
 * settings below.
 */
package com.fenriria.monitor2;

import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.utils.Tailer;

import java.io.File;

public class LoggerMonitor
{
	private LoggerListener listener;
	private long delay = 1000; //find delay
	private boolean end = true;
	private boolean reOpen = true;
	
	private Tailer tailer;
	
	public LoggerMonitor(LoggerListener listener)
	{
		this.listener = listener;
	}
	
	public void start()
	{
		CoreLog.info("Monitoring --> " + listener.getLogFileName());
		File file = new File(listener.getLogFileName());
		tailer = new Tailer(file,listener,delay,end,reOpen);
		// Each start call makes another Tailer and thread; the daemon flag keeps the tail thread
		// from holding the JVM open.
		Thread thread = new Thread(tailer);
    	thread.setDaemon(true);
    	thread.start();
	}

}
