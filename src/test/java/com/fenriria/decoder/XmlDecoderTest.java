/*
 * Feeds XmlDecoder byte buffers with a null session and an output stub that keeps each decoded
 * message in written. decodable accepts a buffer that opens with an element, after an optional XML
 * declaration. decode writes the root element rebuilt as text.
 */
package com.fenriria.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.jupiter.api.Test;

/**
 * An XML message is decodable once it starts with an element, and decodes into the element rebuilt
 * as a string.
 */
class XmlDecoderTest {

	final XmlDecoder decoder = new XmlDecoder();
	final List<Object> written = new ArrayList<Object>();
	final ProtocolDecoderOutput out = new ProtocolDecoderOutput() {
		public void write(Object message) {
			written.add(message);
		}

		public void flush(NextFilter nextFilter, IoSession session) {
		}
	};

	static IoBuffer buffer(String xml) {
		return IoBuffer.wrap(xml.getBytes());
	}

	@Test
	void decodableWhenAnElementStarts() {
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, buffer("<a x=\"1\"><b>hi</b></a>")));
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, buffer("<?xml version=\"1.0\"?><a><b>")));
		// A leading comment or plain text is not accepted.
		assertEquals(MessageDecoderResult.NOT_OK, decoder.decodable(null, buffer("<!-- note --><a/>")));
		assertEquals(MessageDecoderResult.NOT_OK, decoder.decodable(null, buffer("hello")));
	}

	@Test
	void decodeRebuildsTheElement() throws Exception {
		String nl = System.lineSeparator();
		assertEquals(MessageDecoderResult.OK, decoder.decode(null, buffer("<a xmlns:p=\"urn:p\" x=\"1\" y='2'>\n  <p:b>hi</p:b><!--k-->\n<c/></a>\n"), out));
		// Rebuilt form: the namespace declaration and prefix are dropped and attributes are put in
		// single quotes. Whitespace runs between tags become the platform line separator. Empty
		// elements are written as an open and a close tag, comments are kept, and the newline
		// after the root is gone.
		assertEquals(List.of("<a x='1' y='2'>" + nl + "<b>hi</b><!--k-->" + nl + "<c></c></a>"), written);

		written.clear();
		// Input that decodable refuses gives NEED_DATA here, and nothing is written.
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decode(null, buffer("<!-- note --><a/>"), out));
		assertEquals(List.of(), written);
	}
}
