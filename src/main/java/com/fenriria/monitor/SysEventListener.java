/*
 * Subscribes to SysEvents on the Guava event bus and writes each one to a log4j logger chosen by
 * its type. Process metrics go to "mon" at debug level, notifications go to "core" at info level,
 * and shutdown messages go to "core" at debug level.
 */
package com.fenriria.monitor;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class SysEventListener
{

	/**
	 * This static field is shared by every instance and rewritten by each constructor. On Windows
	 * it is "PC-DEV"; if the host lookup fails, the field keeps its earlier value, which starts as
	 * null.
	 */
	public static String hostname;
	
	public SysEventListener()
	{
		try {
			this.hostname = System.getProperty("os.name").contains("Windows")? "PC-DEV" : InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * AllowConcurrentEvents lets the async bus call this method from several pool threads at once.
	 */
	@Subscribe @AllowConcurrentEvents
	public void onMessageEvent(SysEvent msg)
	{
		switch(msg.getType())
		{
		case OS_EVENT:
			break;
		case PROCESS_EVENT:
			
			Logger.getLogger("mon").debug(msg.getPCD() + "  PID: " + msg.getPid() + "  CpuUsage: " + msg.getCpuUsage() + "  MemoryUsed(Heap): " + msg.getHeapUsed() + "/" + msg.getHeapMax());
			break;

		case NOTIFY:

			Logger.getLogger("core").info( msg.getNotifyMessage());
			break;
		case SHUTDOWN:
			
			Logger.getLogger("core").debug( msg.getPCD() + "  " + msg.getNotifyMessage());
			break;
		}		
	}
	
	
}
