package com.fenriria.sdk.utils;

public class HexDump {

	/**
	 * The title on its own line, then 16 bytes a line: the offset, the bytes in hex and the same
	 * bytes as printable ASCII, any other byte shown as '.'.
	 */
	public static String dumpHexString(String title, byte[] bytes) {
		StringBuilder sb = new StringBuilder(title).append(" (").append(bytes.length).append(" bytes)");
		for (int off = 0; off < bytes.length; off += 16) {
			sb.append(SystemUtils.LINE_TERM).append(String.format("%08X  ", off));
			StringBuilder ascii = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < bytes.length) {
					sb.append(String.format("%02X ", bytes[i]));
					ascii.append(bytes[i] >= 0x20 && bytes[i] < 0x7F ? (char) bytes[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(ascii);
		}
		return sb.toString();
	}
}
