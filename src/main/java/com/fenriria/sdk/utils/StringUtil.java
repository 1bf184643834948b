package com.fenriria.sdk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	private static final Pattern ENGLISH_WORD = Pattern.compile("[A-Za-z]+");

	/**
	 * Printable ASCII bytes as they are, every other byte as '.'.
	 */
	public static String convertAsciiPrintable(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
		}
		return sb.toString();
	}

	/**
	 * True for an empty text and for one of whitespace only; false for null.
	 */
	public static boolean isWhitespace(String str) {
		return str != null && StringUtils.isWhitespace(str);
	}

	/**
	 * Cuts the text into n consecutive parts of near-equal length, the longer parts first:
	 * "abcde" in 2 gives "abc" and "de".
	 */
	public static String[] splitN(String str, int n) {
		String[] ret = new String[n];
		int begin = 0;
		for (int i = 0; i < n; i++) {
			int len = str.length() / n + (i < str.length() % n ? 1 : 0);
			ret[i] = str.substring(begin, begin + len);
			begin += len;
		}
		return ret;
	}

	/**
	 * True when the text is not empty and holds letters only (Hangul counts as letters).
	 */
	public static boolean isAlpha(String str) {
		return StringUtils.isAlpha(str);
	}

	/**
	 * The runs of English letters, in order: "자바Java1 Nice" gives "Java" and "Nice".
	 */
	public static String[] extractEnglishWords(String str) {
		List<String> words = new ArrayList<String>();
		Matcher m = ENGLISH_WORD.matcher(str);
		while (m.find()) {
			words.add(m.group());
		}
		return words.toArray(new String[0]);
	}
}
