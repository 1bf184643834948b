package com.fenriria.smon;

import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;

/**
 * Message to and from SMON: process reports (INIT, and the blank number the shutdown hook sends)
 * and explorer commands (S001 - S005), after the SmonHeader.
 */
public class SmonMessage extends TopMessage {
	@PathwayEmbeddedMessage
	public SmonHeader header = new SmonHeader();
	@PathwayMessageField(length = 10, comment = "명령 - [start, stop]")
	public String command;
	@PathwayMessageField(length = 20, comment = "그룹코드")
	public String gcd;
	@PathwayMessageField(length = 20, comment = "프로세스코드")
	public String pcd;
	@PathwayMessageField(length = 10, comment = "방향 - [report, reply]")
	public String direction;
	/**
	 * The reporting process's pid, or the shutdown hook's "Process Stopped" text.
	 */
	@PathwayMessageField(length = 100, comment = "인자")
	public String arg;

	public SmonMessage() {
		setAcceptableMsg(header.getAcceptableMsg());
	}
}
