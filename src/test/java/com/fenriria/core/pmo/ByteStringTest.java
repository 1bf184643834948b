/*
 * Checks ByteString at byte level: trim strips blank and control bytes from both ends, and
 * equalsIgnoreCase folds only letter case, failing on any other byte or length difference. Bad
 * bounds make substring raise coded format errors.
 */
package com.fenriria.core.pmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The byte-level string rules: trimming control and blank bytes, comparing without case and
 * cutting with bounds checks.
 */
class ByteStringTest {

	@Test
	void trimAndCompareIgnoringCase() {
		assertEquals("ab c", new ByteString(" \t ab c \r\n").trim().toString());
		// A string of only blanks trims to empty; multibyte characters inside survive.
		assertEquals("", new ByteString(" \t\n").trim().toString());
		assertEquals("가 나", new ByteString(" 가 나\t").trim().toString());

		ByteString mixed = new ByteString("AbC-1");
		assertTrue(mixed.equalsIgnoreCase("aBc-1"));
		assertTrue(mixed.equalsIgnoreCase(new ByteString("ABC-1")));
		assertFalse(mixed.equalsIgnoreCase("aBd-1"));
		assertFalse(mixed.equalsIgnoreCase("aBc-2"));
		// '-' and '_' differ in more than case, so they do not match.
		assertFalse(mixed.equalsIgnoreCase(new ByteString("aBc_1")));
		// Same prefix but one more byte: a length difference fails.
		assertFalse(mixed.equalsIgnoreCase("aBc-12"));
		assertTrue(new ByteString("가A").equalsIgnoreCase("가a"));
		assertFalse(new ByteString("가").equalsIgnoreCase("가ab"));
		assertEquals(mixed.toLowerCase(), new ByteString("abc-1"));
		assertEquals(mixed.toUpperCase(), "ABC-1");
		assertEquals(mixed.toUpperCase().hashCode(), new ByteString("ABC-1").hashCode());
	}

	@Test
	void substringBounds() throws Exception {
		ByteString abcd = new ByteString("abcd");
		// End is exclusive: bytes 1 and 2 of "abcd".
		assertEquals("bc", abcd.substring(1, 3).toString());
		assertEquals("cd", abcd.substring(2).toString());
		// On length 4, end 5 is out of range and the message ends with the bad end; offset 5 below
		// is reported the same way.
		PathwayMessageFormatException end = assertThrows(PathwayMessageFormatException.class, () -> abcd.substring(1, 5));
		assertTrue(end.getMessage().startsWith("Error Code[E1002]") && end.getMessage().endsWith("End: 5"), end.getMessage());
		PathwayMessageFormatException off = assertThrows(PathwayMessageFormatException.class, () -> abcd.substring(5, 5));
		assertTrue(off.getMessage().endsWith("Offset: 5"), off.getMessage());
		// The one-argument form raises the array error itself, not the coded exception.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> abcd.substring(5));
	}
}
