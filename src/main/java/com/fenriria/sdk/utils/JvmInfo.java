/*
 * Holds one local JVM's details. Each field is set through its setter and read back through its
 * getter, as JavaProcessViewer does when it logs the process name, pid, main class and JVM
 * arguments.
 */
package com.fenriria.sdk.utils;

/**
 * One local JVM as VMUtils reads it through jvmstat; processName is "gcd:pcd" for a Starter JVM.
 */
public class JvmInfo {
	private int processId;
	private String mainClass;
	private String mainArguments;
	private String jvmArguments;
	private String jvmFlags;
	/**
	 * Null until set. JavaProcessViewer joins it into its log line as it stands, so an unset name
	 * shows there as "null".
	 */
	private String processName;

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getMainArguments() {
		return mainArguments;
	}

	public void setMainArguments(String mainArguments) {
		this.mainArguments = mainArguments;
	}

	public String getJvmArguments() {
		return jvmArguments;
	}

	public void setJvmArguments(String jvmArguments) {
		this.jvmArguments = jvmArguments;
	}

	public String getJvmFlags() {
		return jvmFlags;
	}

	public void setJvmFlags(String jvmFlags) {
		this.jvmFlags = jvmFlags;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}
}
