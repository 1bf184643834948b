package com.fenriria.sdk.utils;

public class HexUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, with no separator: {0x0A, 0x20} gives "0A20".
	 */
	public static String byteToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * One byte from up to two hex digits: "20" gives 0x20 (a space), "ff" gives -1.
	 */
	public static byte hexToByte(String hex) {
		return (byte) Integer.parseInt(hex.trim(), 16);
	}
}
