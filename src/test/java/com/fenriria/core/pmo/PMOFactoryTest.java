/*
 * Declares small PMO classes with annotated fields and checks that toMessage, createPMO and the
 * size, position, key and format queries agree on one layout. Fields follow declaration order,
 * with an embedded header first. Fixed Strings are padded to their length and numbers take their
 * Java sizes big-endian. A depends field takes its length from the named int, and attach fields
 * take queued sizes from setDynamicFieldSize. The later classes isolate private members, a missing
 * depends target, nesting two deep, multibyte text and several attach fields.
 */
package com.fenriria.core.pmo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.pathlog.LogMessage;
import com.fenriria.sdk.exception.DecoderNeedDataException;
import com.fenriria.sdk.exception.PathwayMessageFieldException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Encoding and decoding of PMOs: every field kind, an embedded header, the dynamic byte[] fields
 * and the errors of a badly declared dynamic field.
 */
class PMOFactoryTest {

	/**
	 * Six bytes in all; msgNo is a key field, so it starts the unique key of every message
	 * embedding this header.
	 */
	public static class Header extends TopMessage {
		@PathwayMessageField(length = 4, keyField = true)
		public String msgNo;
		@PathwayMessageField(length = 2, pad = "left", defaultFillValue = "0")
		public String seq;
	}

	public static class Body extends TopMessage {
		@PathwayEmbeddedMessage
		public Header header = new Header();
		/**
		 * Fill value 0x30 is ASCII '0', so id "42" goes out as "000042"; unset, never assigned, is
		 * filled with 0x2a, '*', giving "***".
		 */
		@PathwayMessageField(length = 6, pad = "left", defaultFillValue = "0x30")
		public String id;
		@PathwayMessageField(length = 5, keyField = true)
		public String name;
		@PathwayMessageField(length = 3, defaultFillValue = "0x2a")
		public String unset;
		@PathwayMessageField
		public short s;
		@PathwayMessageField
		public int i;
		@PathwayMessageField
		public long l;
		@PathwayMessageField
		public float f;
		@PathwayMessageField
		public double d;
		@PathwayMessageField
		public int dataLen;
		/**
		 * Its length is read from dataLen on both encode and decode, here 3.
		 */
		@PathwayMessageField(depends = "dataLen")
		public byte[] data;
		/**
		 * Has no length of its own; on decode it needs a size queued with setDynamicFieldSize.
		 */
		@PathwayMessageField(attach = true)
		public byte[] tail;
	}

	/**
	 * A depends field declared as String rather than byte[]; decoding it fails with E1008.
	 */
	public static class DynamicString extends TopMessage {
		@PathwayMessageField
		public int len;
		@PathwayMessageField(depends = "len")
		public String text;
	}

	public static class PrivateMembers extends TopMessage {
		@PathwayEmbeddedMessage
		private Header header = new Header();
		@PathwayMessageField
		private int len;
		@PathwayMessageField(depends = "len")
		public byte[] data;
	}

	/**
	 * depends names a member that does not exist, which decoding reports as E1009.
	 */
	public static class MissingDepends extends TopMessage {
		@PathwayMessageField(depends = "noSuchMember")
		public byte[] data;
	}

	public static class Middle extends TopMessage {
		@PathwayEmbeddedMessage
		public Header header = new Header();
		@PathwayMessageField(length = 3)
		public String code;
	}

	public static class Outer extends TopMessage {
		@PathwayEmbeddedMessage
		public Middle middle = new Middle();
		@PathwayMessageField
		public int qty;
	}

	public static class Parcel extends TopMessage {
		@PathwayMessageField(length = 10, keyField = true)
		public String city;
		@PathwayMessageField
		public int qty;
		@PathwayMessageField
		public long grams;
	}

	public static class Attached extends TopMessage {
		@PathwayMessageField(attach = true)
		public byte[] a;
		@PathwayMessageField(attach = true)
		public byte[] b;
		@PathwayMessageField(attach = true)
		public byte[] c;
	}

	@Test
	void roundTripOfEveryFieldKind() throws Exception {
		Body body = new Body();
		body.header.msgNo = "0100";
		body.header.seq = "7";
		body.id = "42";
		body.name = "ab";
		body.s = 0x0102;
		body.i = 0x01020304;
		body.l = 0x0102030405060708L;
		body.f = 1.5f;
		body.d = -2.25;
		body.dataLen = 3;
		body.data = new byte[] { 9, 8, 7 };
		body.tail = new byte[] { 'x', 'y' };

		byte[] wire = body.toMessage();
		// 55 bytes: header 6, id 6, name 5, unset 3, then 2+4+8+4+8 for the numbers, 4 for
		// dataLen, 3 data bytes and 2 tail bytes.
		ByteBuffer expected = ByteBuffer.allocate(6 + 6 + 5 + 3 + 2 + 4 + 8 + 4 + 8 + 4 + 3 + 2);
		// seq "7" is left-padded with '0' to "07"; name "ab" is padded on the right with spaces to
		// 5.
		expected.put("010007000042ab   ***".getBytes());
		expected.putShort((short) 0x0102).putInt(0x01020304).putLong(0x0102030405060708L).putFloat(1.5f).putDouble(-2.25);
		expected.putInt(3).put(new byte[] { 9, 8, 7, 'x', 'y' });
		assertArrayEquals(expected.array(), wire);
		assertEquals(wire.length, body.getMessageSize());
		// Each offset sums the sizes before the field: seq after msgNo's 4, name after 6+6=12, s
		// after 12+5+3=20; data sits 5 from the end, ahead of its 3 bytes and tail's 2.
		assertEquals(4, body.getByteBufferPosition("seq"));
		assertEquals(12, body.getByteBufferPosition("name"));
		assertEquals(20, body.getByteBufferPosition("s"));
		assertEquals(wire.length - 5, body.getByteBufferPosition("data"));
		// The key joins the key fields in order: the header's msgNo "0100", then the padded name
		// "ab   ".
		assertEquals("0100ab   ", body.getUniqueKey());

		String format = body.getFormatString();
		assertTrue(format.startsWith("PMO : " + Body.class.getName()), format);
		// Embedded fields are dot-padded to 20 characters and top-level ones to 15, followed by
		// the length and the value in brackets, with byte arrays shown as hex.
		assertTrue(format.contains("seq" + ".".repeat(17) + "\t0002 : [07] -> Embedded"), format);
		assertTrue(format.contains("\tid.............\t0006 : [000042]"), format);
		assertTrue(format.contains("\tdata...........\t0003 : [090807]"), format);
		assertTrue(format.contains("TOTAL..........\t" + String.format("%04d", wire.length)), format);

		// Decoding takes the attach field's size from the queued dynamic sizes.
		Body back = new Body();
		// The one queued size, 2, goes to tail, the only attach field.
		back.setDynamicFieldSize(new int[] { 2 });
		back.createPMO(wire);
		assertEquals("0100", back.header.msgNo);
		assertEquals("07", back.header.seq);
		assertEquals("000042", back.id);
		assertEquals("ab   ", back.name);
		assertEquals("***", back.unset);
		assertEquals(0x0102, back.s);
		assertEquals(0x01020304, back.i);
		assertEquals(0x0102030405060708L, back.l);
		assertEquals(1.5f, back.f);
		assertEquals(-2.25, back.d);
		assertEquals(3, back.dataLen);
		assertArrayEquals(new byte[] { 9, 8, 7 }, back.data);
		assertArrayEquals(new byte[] { 'x', 'y' }, back.tail);
		// Re-encoding the decoded object gives back the same bytes.
		assertArrayEquals(wire, back.toMessage());

		// A buffer short of the embedded header asks for the missing bytes.
		DecoderNeedDataException short2 = assertThrows(DecoderNeedDataException.class, () -> new Body().createPMO(Arrays.copyOf(wire, 4)));
		// 4 bytes are given where the header alone needs 6, so the exception asks for 2 more.
		assertTrue(short2.getMessage().contains(" 2 bytes required"), short2.getMessage());

		LogMessage log = new LogMessage();
		log.logger = "CORE";
		log.logLevel = 2;
		log.log = "hello".getBytes();
		log.logLength = log.log.length;
		byte[] logWire = log.toMessage();
		// LogMessage's layout: 4-byte logger, level int, length int, then the 5 log bytes, 17 in
		// all.
		assertArrayEquals(ByteBuffer.allocate(17).put("CORE".getBytes()).putInt(2).putInt(5).put("hello".getBytes()).array(), logWire);
		LogMessage logBack = new LogMessage();
		logBack.createPMO(logWire);
		// The logger field serves as this message's number.
		assertEquals("CORE", logBack.getMsgNo());
		assertEquals(2, logBack.logLevel);
		assertEquals("hello", new String(logBack.log));
	}

	@Test
	void privateMembersSizeADynamicFieldAndMakeTheKey() throws Exception {
		PrivateMembers back = new PrivateMembers();
		// 12 bytes: 6 for the header, 4 for len = 2, then the 2 data bytes; the private fields are
		// read, size data and build the key just like public ones.
		back.createPMO(ByteBuffer.allocate(12).put("010007".getBytes()).putInt(2).put(new byte[] { 7, 8 }).array());
		assertArrayEquals(new byte[] { 7, 8 }, back.data);
		assertEquals("0100", back.getUniqueKey());
	}

	@Test
	void dynamicFieldErrors() {
		DynamicString notBytes = new DynamicString();
		// Decoding reaches text only after len has been read as 1.
		PathwayMessageFieldException e1008 = assertThrows(PathwayMessageFieldException.class, () -> notBytes.createPMO(new byte[] { 0, 0, 0, 1, 'a' }));
		assertTrue(e1008.getMessage().startsWith("text : Error Code[E1008]"), e1008.getMessage());

		MissingDepends missing = new MissingDepends();
		PathwayMessageFieldException e1009 = assertThrows(PathwayMessageFieldException.class, () -> missing.createPMO(new byte[] { 1 }));
		assertTrue(e1009.getMessage().startsWith("data : Error Code[E1009]"), e1009.getMessage());
		assertTrue(e1009.getMessage().contains("noSuchMember"), e1009.getMessage());
	}

	@Test
	void embeddedMessagesReadTheirBytesFromTheStart() throws Exception {
		Middle middle = new Middle();
		// Middle read on its own: its header takes bytes 0 to 5 and code takes 6 to 8.
		middle.setByteBuffer(ByteBuffer.wrap("010007abc".getBytes()));
		assertEquals("0100", middle.header.msgNo);
		assertEquals("07", middle.header.seq);
		assertEquals("abc", middle.code);

		Outer outer = new Outer();
		// Outer of 13 bytes: Middle's 9, then qty; the header two levels down still reads from
		// offset 0.
		outer.createPMO(ByteBuffer.allocate(13).put("010007abc".getBytes()).putInt(5).array());
		assertEquals("0100", outer.middle.header.msgNo);
		assertEquals("abc", outer.middle.code);
		assertEquals(5, outer.qty);
	}

	@Test
	void prettyPrintShowsTheEmbeddedFields() throws Exception {
		Outer outer = new Outer();
		outer.middle.header.msgNo = "0100";
		outer.middle.header.seq = "07";
		outer.middle.code = "abc";
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// prettyPrint writes to System.out, so the output is captured and the stream restored in
		// finally even if printing fails.
		System.setOut(new PrintStream(printed, true));
		try {
			outer.prettyPrint();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("msgNo" + ".".repeat(15) + "\t0004 : [0100]"), printed.toString());
		assertTrue(printed.toString().contains("code" + ".".repeat(16) + "\t0003 : [abc]"), printed.toString());
	}

	@Test
	void aValueLongerInBytesThanItsFieldTakesOnlyTheFieldLength() throws Exception {
		Parcel parcel = new Parcel();
		parcel.city = "서울";
		parcel.qty = 3;
		parcel.grams = 250;
		// city has 10 bytes; the wire length must still equal the computed message size.
		byte[] wire = parcel.toMessage();
		assertEquals(parcel.getMessageSize(), wire.length);
		// The two Hangul characters leave room only for the spaces that still fit in 10 bytes, so
		// the key and the decoded city hold four.
		assertEquals("서울    ", parcel.getUniqueKey());
		Parcel back = new Parcel();
		back.createPMO(wire);
		assertEquals("서울    ", back.city);
		assertEquals(3, back.qty);
		assertEquals(250, back.grams);
	}

	@Test
	void attachFieldsTakeTheQueuedSizesInOrder() throws Exception {
		Attached attached = new Attached();
		attached.setDynamicFieldSize(new int[] { 1, 2, 3 });
		// Sizes 1, 2 and 3 are used in field order over the 6 bytes, so a, b and c get one, two
		// and three bytes.
		attached.createPMO(new byte[] { 1, 2, 2, 3, 3, 3 });
		assertArrayEquals(new byte[] { 1 }, attached.a);
		assertArrayEquals(new byte[] { 2, 2 }, attached.b);
		assertArrayEquals(new byte[] { 3, 3, 3 }, attached.c);
	}
}
