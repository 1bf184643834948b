package com.fenriria.sdk.utils;

import com.fenriria.pathlog.CoreLog;

public class JavaProcessViewer {

	/**
	 * Writes one debug line to the core log for each Starter JVM running on this machine.
	 */
	public static void toCoreLog() {
		for (JvmInfo vm : VMUtils.getVMs()) {
			CoreLog.debug("JVM " + vm.getProcessName() + " pid : " + vm.getProcessId() + " [" + vm.getMainClass() + " " + vm.getJvmArguments() + "]");
		}
	}
}
