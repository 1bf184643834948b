package com.fenriria.sdk.net;

import com.fenriria.pathlog.CoreLog;

/**
 * Licence check made when a process starts on a host that is neither Windows nor Mac. No licence
 * key is shipped, so the check always refuses: the refusal is logged and the process ends.
 */
public class AuthKey {

	public AuthKey() {
		CoreLog.fatal(System.getProperty("GCD") + ":" + System.getProperty("PCD") + " License check failed : there is no license key for this host, the process ends");
		Runtime.getRuntime().exit(0);
	}
}
