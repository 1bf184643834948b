/*
 * Three service kinds. getType maps an exact, case-sensitive constant name to its value and throws
 * IllegalArgumentException for any other string, including null.
 */
package com.fenriria.core.pbo;

public enum PBOType {
	INBOUND_SERVICE, VINBOUND_SERVICE, OUTBOUND_SERVICE;

	public static PBOType getType(String s) {
		if (PBOType.INBOUND_SERVICE.name().equals(s))
			return PBOType.INBOUND_SERVICE;
		if (PBOType.VINBOUND_SERVICE.name().equals(s))
			return PBOType.VINBOUND_SERVICE;
		if (PBOType.OUTBOUND_SERVICE.name().equals(s))
			return PBOType.OUTBOUND_SERVICE;
		throw new IllegalArgumentException("There is no ServiceType specified for " + s);
	}
}
