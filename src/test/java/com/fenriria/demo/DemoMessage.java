/*
 * Demo service request: an embedded DemoHeader carrying the message number, then a 6-byte key seq
 * and four ints. The constructor copies the header's accepted numbers, D100 and D200; of() fills a
 * request.
 */
package com.fenriria.demo;

import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;

/** Test service "demo": D100 asks for a + b (after delayMs), D200 is a one-way note. */
public class DemoMessage extends TopMessage {
	@PathwayEmbeddedMessage
	public DemoHeader header = new DemoHeader();
	@PathwayMessageField(length = 6, keyField = true)
	public String seq;
	@PathwayMessageField
	public int a;
	@PathwayMessageField
	public int b;
	@PathwayMessageField
	public int sum;
	/**
	 * Milliseconds the D100 handler sleeps before it answers.
	 */
	@PathwayMessageField
	public int delayMs;

	public DemoMessage() {
		setAcceptableMsg(header.getAcceptableMsg());
	}

	public static DemoMessage of(String msgNo, String seq, int a, int b, int delayMs) {
		DemoMessage m = new DemoMessage();
		m.header.msgNo = msgNo;
		m.seq = seq;
		m.a = a;
		m.b = b;
		m.delayMs = delayMs;
		return m;
	}
}
