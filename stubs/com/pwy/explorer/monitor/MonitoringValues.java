/*
 * Serializable value holder with a no-argument constructor and a key-and-name constructor; setters
 * store fields unchanged, and several maximum and message figures have setters but no getters in
 * this stub.
 */
package com.pwy.explorer.monitor;

import java.io.Serializable;

/**
 * Stand-in for the explorer tool's MonitoringValues, which is not published: the value object a
 * process fills with its figures when SMON polls it. It holds the members the engine calls.
 */
public class MonitoringValues implements Serializable {
	private static final long serialVersionUID = 1L;

	private String modelKey;
	private String name;
	private double cpuUsage;
	private double heapMemory;
	private double heapMaxMemory;
	private double physicalMemory;
	private double physicalMaxMemory;
	private double threadsUsage;
	private double threadsMaxUsage;
	private double requestedMsg;
	private double requestedMaxMsg;
	private double replyedMsg;
	private double replyedMaxMsg;
	private int sessions;
	private int maxSessions;
	private int activeConnectors;
	private int maxActiveConnectors;

	public MonitoringValues() {
	}

	public MonitoringValues(String modelKey, String name) {
		this.modelKey = modelKey;
		this.name = name;
	}

	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public double getHeapMemory() {
		return heapMemory;
	}

	public void setHeapMemory(double heapMemory) {
		this.heapMemory = heapMemory;
	}

	public void setHeapMaxMemory(double heapMaxMemory) {
		this.heapMaxMemory = heapMaxMemory;
	}

	public void setPhysicalMemory(double physicalMemory) {
		this.physicalMemory = physicalMemory;
	}

	public void setPhysicalMaxMemory(double physicalMaxMemory) {
		this.physicalMaxMemory = physicalMaxMemory;
	}

	public double getThreadsUsage() {
		return threadsUsage;
	}

	public void setThreadsUsage(double threadsUsage) {
		this.threadsUsage = threadsUsage;
	}

	public void setThreadsMaxUsage(double threadsMaxUsage) {
		this.threadsMaxUsage = threadsMaxUsage;
	}

	public void setRequestedMsg(double requestedMsg) {
		this.requestedMsg = requestedMsg;
	}

	public void setRequestedMaxMsg(double requestedMaxMsg) {
		this.requestedMaxMsg = requestedMaxMsg;
	}

	public void setReplyedMsg(double replyedMsg) {
		this.replyedMsg = replyedMsg;
	}

	public void setReplyedMaxMsg(double replyedMaxMsg) {
		this.replyedMaxMsg = replyedMaxMsg;
	}

	public int getSessions() {
		return sessions;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	public void setActiveConnectors(int activeConnectors) {
		this.activeConnectors = activeConnectors;
	}

	public void setMaxActiveConnectors(int maxActiveConnectors) {
		this.maxActiveConnectors = maxActiveConnectors;
	}
}
