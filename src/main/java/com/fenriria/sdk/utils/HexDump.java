package com.fenriria.sdk.utils;

import java.util.Arrays;

public class HexDump {

	/**
	 * The title on its own line, then 16 bytes a line: the offset, the bytes in hex and the same
	 * bytes as printable ASCII, any other byte shown as '.'.
	 */
	public static String dumpHexString(String title, byte[] bytes) {
		StringBuilder sb = new StringBuilder(title).append(" (").append(bytes.length).append(" bytes)");
		for (int off = 0; off < bytes.length; off += 16) {
			byte[] line = Arrays.copyOfRange(bytes, off, Math.min(off + 16, bytes.length));
			sb.append(SystemUtils.LINE_TERM).append(String.format("%08X  ", off));
			for (int i = 0; i < 16; i++) {
				sb.append(i < line.length ? String.format("%02X ", line[i]) : "   ");
			}
			sb.append(' ').append(StringUtil.convertAsciiPrintable(line));
		}
		return sb.toString();
	}
}
