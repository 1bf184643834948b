package com.fenriria.smon;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;

/**
 * The IPM engine (-DGCD=IPM -DPCD=SMON) as SPIService.startProcess() starts it before the licence
 * check; it ends when its stdin closes.
 */
public class IpmEngine {
	public static void main(String[] args) throws Exception {
		TestHome.boot("IPM", "SMON");
		TestHome.startEngine();
		Pathway.getSPI().startLogMonitoring("dump", "requestDumpLoggerDataEvent");
		System.in.read();
		System.exit(0);
	}
}
