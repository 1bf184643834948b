package com.fenriria.sdk.utils;

import java.nio.ByteBuffer;

/**
 * Big-endian encodings, the inverse of ByteBuffer.getDouble and getFloat.
 */
public class NumberUtils {

	public static byte[] double2ByteArray(double value) {
		return ByteBuffer.allocate(8).putDouble(value).array();
	}

	public static byte[] float2ByteArray(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}
}
