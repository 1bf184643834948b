/*
 * String-like wrapper around a byte array whose hash code is computed once, at construction. Case
 * changes, replace, trim and substring each build a new array and return a new ByteString, leaving
 * the source unchanged. Comparisons go byte by byte, and case folding only touches ASCII letters.
 * Strings are turned into bytes with the platform default charset.
 */
package com.fenriria.core.pmo;

import java.io.Serializable;

public class ByteString implements Serializable {
	/**
	 * The constructor stores the caller's array as it is and getBytes returns it, so code reflects
	 * the bytes only as they were at construction.
	 */
	byte[] arr;
	int code;

	public ByteString(byte[] arr) {
		this.arr = arr;
		computeCode();
	}

	public int hashCode() {
		return code;
	}

	/**
	 * Multiplies by each byte and then XORs it in. For example, bytes {2,3} give 0*2=0, 0^2=2,
	 * then 2*3=6, 6^3=5. An empty array gives 0.
	 */
	private void computeCode() {
		int cd = 0;
		for(int i = 0; i < arr.length; i++) {
			cd *= arr[i];
			cd ^= arr[i];
		}
		code = cd;
	}

	public ByteString toLowerCase() {
		byte[] narr = new byte[arr.length];

		for(int i = 0; i < arr.length; i++) {
			// Setting bit 0x20 lowercases ASCII letters; for example, 'A' (0x41) becomes 'a'
			// (0x61).
			if(isAlpha(arr[i])) narr[i] = (byte) (arr[i] | 0x20);
			else
				narr[i] = arr[i];
		}
		return new ByteString(narr);
	}

	public ByteString toUpperCase() {
		byte[] narr = new byte[arr.length];
		for(int i = 0; i < arr.length; i++) {
			if(isAlpha(arr[i])) narr[i] = (byte) (arr[i] & ~0x20);
			else
				narr[i] = arr[i];
		}
		return new ByteString(narr);
	}

	public ByteString(String text) {
		this(text.getBytes());
	}

	/**
	 * Works in two passes: it sums the lengths first so one array can be allocated, then copies.
	 * For example, {"ab", new byte[]{1}} gives 3 bytes. Any other element type throws
	 * IllegalArgumentException.
	 */
	public ByteString(Object[] obj) {
		int len = 0;
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof ByteString) {
				len += ((ByteString) obj[i]).length();
			} else if(obj[i] instanceof String) {
				len += ((String) obj[i]).getBytes().length;
			} else if(obj[i] instanceof byte[]) {
				len += ((byte[]) obj[i]).length;
			} else
				throw new IllegalArgumentException(obj[i].getClass().getName() + " must be ByteString, String or byte[]");
		}
		arr = new byte[len];
		byte[] b = null;
		int off = 0;
		for(int i = 0; i < obj.length; i++) {
			b = null;
			if(obj[i] instanceof ByteString) {
				b = ((ByteString) obj[i]).arr;
			} else if(obj[i] instanceof String) {
				b = ((String) obj[i]).getBytes();
			} else if(obj[i] instanceof byte[])
				b = (byte[]) obj[i];
			System.arraycopy(b, 0, arr, off, b.length);
			off += b.length;
		}
		computeCode();
	}

	public ByteString replace(byte f, byte t) {
		byte[] narr = new byte[arr.length];
		for(int i = 0; i < arr.length; i++) {
			if(arr[i] == f) narr[i] = t;
			else
				narr[i] = arr[i];
		}
		return new ByteString(narr);
	}

	/**
	 * Lengths must match, and each byte pair must be equal or be two letters that differ only in
	 * bit 0x20. The isAlpha checks keep '@' (0x40) from matching '`' (0x60).
	 */
	public boolean equalsIgnoreCase(ByteString bs) {
		if(bs.length() != arr.length) return false;
		byte b[] = bs.getBytes();
		for(int i = 0; i < arr.length; i++) {
			if(b[i] != arr[i] && !(isAlpha(b[i]) && isAlpha(arr[i]) && compareNoCase(b[i], arr[i]))) return false;
		}
		return true;
	}

	public boolean equalsIgnoreCase(String text) {
		if(text.getBytes().length != arr.length) return false;
		byte b[] = text.getBytes();
		for(int i = 0; i < arr.length; i++) {
			if(b[i] != arr[i] && !(isAlpha(b[i]) && isAlpha(arr[i]) && compareNoCase(b[i], arr[i]))) return false;
		}
		return true;
	}

	public boolean isAlpha(byte b) {
		if((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) return true;
		else
			return false;
	}

	public boolean compareNoCase(byte b1, byte b2) {
		if((b1 & ~0x20) == (b2 & ~0x20)) return true;
		else
			return false;
	}

	public String toString() {
		return new String(arr);
	}

	public ByteString replace(char f, char t) {
		return replace((byte) f, (byte) t);
	}

	/**
	 * A String is compared through its default-charset bytes. Any other type is handed to
	 * obj.equals(this), so a null argument throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		byte[] b = null;
		if(obj instanceof String) {
			b = ((String) obj).getBytes();
		} else if(obj instanceof ByteString)
			b = ((ByteString) obj).getBytes();
		else
			return obj.equals(this);
		if(b.length != arr.length) return false;
		for(int i = 0; i < b.length; i++) {
			if(arr[i] != b[i]) return false;
		}
		return true;
	}

	/**
	 * For example, " ab\n" gives off=1. The backward scan sets len=3 at the '\n' and stops at 'b',
	 * so 3-1=2 bytes, "ab", remain.
	 */
	public ByteString trim() {
		int off = 0;
		int len = 0;
		int state = 0;
		for(int i = 0; i < arr.length; i++) {
			// Bytes at or below 0x20 are trimmed; read unsigned, so bytes from 0x80 up (parts of
			// multi-byte characters) are kept.
			if((arr[i] & 0xff) > 0x20) break;
			off++;
		}
		if(off == arr.length) return new ByteString("");
		len = arr.length;
		for(int i = (arr.length - 1); i >= off; i--) {
			if((arr[i] & 0xff) > 0x20) break;
			len = i;
		}
		// len holds the end index here; turn it into a length
		len -= off;
		byte[] narr = new byte[len];
		System.arraycopy(arr, off, narr, 0, len);
		return new ByteString(narr);
	}

	public byte[] getBytes() {
		return arr;
	}

	public byte charAt(int i) {
		return arr[i];
	}

	/**
	 * Each char is compared with a signed byte, so only chars from 0 to 127 can match. The length
	 * check uses the String's char count, not its byte count.
	 */
	public boolean startsWith(String text) {
		if(text.length() > arr.length) return false;
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) != arr[i]) return false;
		}
		return true;
	}

	public boolean endsWith(String text) {
		if(text.length() > arr.length) return false;
		int off = arr.length - text.length();
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) != arr[i + off]) return false;
		}
		return true;
	}

	public int length() {
		return arr.length;
	}

	/**
	 * An off equal to length() gives an empty ByteString.
	 */
	public ByteString substring(int off) {
		if(off > arr.length) throw new ArrayIndexOutOfBoundsException("" + off);
		byte[] narr = new byte[arr.length - off];
		System.arraycopy(arr, off, narr, 0, narr.length);
		return new ByteString(narr);
	}

	/**
	 * The error text begins with ErrorMessage's message for code E1002. An end below off still
	 * fails, with NegativeArraySizeException.
	 */
	public ByteString substring(int off, int end) throws PathwayMessageFormatException {
		if(off > arr.length) throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage("E1002") + "ArrayIndexOutOfBounds Offset: " + off);
		if(end > arr.length) throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage("E1002") + "ArrayIndexOutOfBounds End: " + end);
		byte[] narr = new byte[end - off];
		System.arraycopy(arr, off, narr, 0, end - off);
		return new ByteString(narr);
	}

	/**
	 * The char is compared with the signed byte, so only chars from 0 to 127 can be found.
	 */
	public int indexOf(char c) {
		for(int i = 0; i < arr.length; i++) {
			if(arr[i] == c) return i;
		}
		return -1;
	}
}
