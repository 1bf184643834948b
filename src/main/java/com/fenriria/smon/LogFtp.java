package com.fenriria.smon;

import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;

/**
 * Log file transfer message: the LogFtpHeader, then a block of transBytes bytes.
 */
public class LogFtp extends TopMessage {
	@PathwayEmbeddedMessage
	public LogFtpHeader header = new LogFtpHeader();
	@PathwayMessageField(comment = "전송 블럭 Bytes 수")
	public int transBytes;
	/**
	 * Empty rather than null, so an empty block takes no byte on the wire.
	 */
	@PathwayMessageField(depends = "transBytes", comment = "전송 블럭")
	public byte[] transByteArray = new byte[0];

	public LogFtp() {
		setAcceptableMsg(header.getAcceptableMsg());
	}
}
