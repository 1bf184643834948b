/*
 * Tails the log file named by a CoreLoggerListener on a daemon thread and hands each new line to
 * that listener. start builds the Tailer from the fixed settings below.
 */
package com.fenriria.monitor;

import com.fenriria.sdk.utils.Tailer;

import java.io.File;

public class CoreLoggerMonitor
{
	private CoreLoggerListener listener;
	private long delay = 1000; //find delay
	private boolean end = true;
	private boolean reOpen = true;
	
	private Tailer tailer;
	
	public CoreLoggerMonitor(CoreLoggerListener listener)
	{
		this.listener = listener;
	}
	
	public void start()
	{
		System.out.println("Monitoring --> " + listener.getLogFileName());
		File file = new File(listener.getLogFileName());
		// Each call to start makes a new Tailer and thread and replaces the stored tailer
		// reference; the daemon flag keeps the tail thread from holding the JVM open.
		tailer = new Tailer(file,listener,delay,end,reOpen);
		Thread thread = new Thread(tailer);
    	thread.setDaemon(true);
    	thread.start();
	}

}
