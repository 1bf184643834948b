/*
 * Maps each version string to its enum constant, using a lookup table filled once when the class
 * is initialized.
 */
package com.fenriria.booster;

import java.util.HashMap;
import java.util.Map;

public enum NetStarVersion {

	ENGINE("3.0.0"), IPM_ENGINE("3.0.1"), PROC("1.0.0"), IPM_PROCS("1.0.1"), EXPLORER("2.0");

	private String netstarVersion;
	private static Map<String, NetStarVersion> versions = new HashMap<>();

	static {
		for (NetStarVersion netStarVersion : values()) {
			versions.put(netStarVersion.netstarVersion, netStarVersion);
		}
	}

	NetStarVersion(String netstarVersion) {
		this.netstarVersion = netstarVersion;
	}

	/**
	 * Returns null when no constant has that string: get("3.0.0") gives ENGINE, and get("3.0")
	 * gives null.
	 */
	public static NetStarVersion get(String netstarVersion) {
		return versions.get(netstarVersion);
	}

	public String getVersion() {
		return netstarVersion;
	}
}
