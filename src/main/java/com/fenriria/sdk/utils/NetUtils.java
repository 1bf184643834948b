package com.fenriria.sdk.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetUtils {

	/**
	 * True when the address is this machine's: a loopback or wildcard address, or one bound to
	 * one of its network interfaces. An address that cannot be resolved is not local.
	 */
	public static boolean isLocalIpAddress(String ip) {
		try {
			InetAddress addr = InetAddress.getByName(ip);
			return addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
