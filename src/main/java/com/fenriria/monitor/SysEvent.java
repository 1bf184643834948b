/*
 * Carries one monitoring message over the event bus, and which fields hold data depends on the
 * constructor used. The metrics constructor marks the event running and fills every counter. The
 * message constructor fills only notifyMessage, and the type-only constructor leaves running false
 * and pid at 0. Each constructor reads pcd from the PCD system property.
 */
package com.fenriria.monitor;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

public class SysEvent implements Serializable
{

	private boolean running;
	private EventType type;
	private String pcd;
	private int pid;
	private int queueCount;
	private int sessionCount;
	private double cpuUsage;
	
	private long fdOpenCnt;
	private long fdMaxCnt;
	private int threadCount; 
	private int peakThreadCount; 
	private long heapMax; 
	private long heapUsed; 
	
	private String notifyMessage;
	
	public SysEvent(EventType type, int sessionCount, int queueCount, double cpuUsage
			, long fdOpenCnt, long fdMaxCnt, int threadCount, int peakThreadCount, long heapMax, long heapUsed)
	{
		
		this.running = true;
		this.type = type;
		this.sessionCount = sessionCount;
		this.queueCount = queueCount;
		this.pcd = System.getProperty("PCD");
		// The pid is taken from the text before "@" in the runtime name; Integer.parseInt throws
		// NumberFormatException if that text is not a number.
		this.pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		
		this.cpuUsage = cpuUsage;
		this.fdOpenCnt = fdOpenCnt;
		this.fdMaxCnt = fdMaxCnt;
		this.threadCount = threadCount;
		this.peakThreadCount = peakThreadCount;
		this.heapMax = heapMax;
		this.heapUsed = heapUsed;

	}
	
	/**
	 * running is not set here, so it keeps its default of false, and every metric stays 0.
	 */
	public SysEvent(EventType type, String notifyMessage)
	{
		
		this.type = type;
		this.pcd = System.getProperty("PCD");
		this.pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		this.notifyMessage = notifyMessage;
	}
	
	/**
	 * pid is not set here, so it reads 0, and getNotifyMessage returns null.
	 */
	public SysEvent(EventType type)
	{
		this.running = false;
		this.type = type;
		this.pcd = System.getProperty("PCD");
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getQueueCount()
	{
		return queueCount;
	}

	public int getSessionCount()
	{
		return sessionCount;
	}

	public EventType getType()
	{
		return type;
	}
	
	/**
	 * setType is the only way to change an event after construction.
	 */
	public void setType(EventType type)
	{
		this.type = type;
	}
	
	public String getPCD()
	{
		return pcd;
	}
	
	public int getPid() {
		return pid;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}

	public long getFdOpenCnt() {
		return fdOpenCnt;
	}

	
	public long getFdMaxCnt() {
		return fdMaxCnt;
	}
	
	public int getThreadCount() {
		return threadCount;
	}

	public int getPeakThreadCount() {
		return peakThreadCount;
	}

	public long getHeapMax() {
		return heapMax;
	}

	
	public long getHeapUsed() {
		return heapUsed;
	}
	
	public String getNotifyMessage() {
		return notifyMessage;
	}
	
}
