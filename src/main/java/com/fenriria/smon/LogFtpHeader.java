/*
 * Declares the log-transfer message header: a 6-character command, 30-character filename,
 * 3-character status, plus numeric file size and block size. The message number is the trimmed
 * command, and the constructor registers hskget, hskput, get, put and ack as acceptable.
 */
package com.fenriria.smon;

import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessageField;

import java.util.Arrays;
import java.util.List;

public class LogFtpHeader extends HeaderTopMessage {
	@PathwayMessageField(length = 6, comment = "송수신 명령 - [hskget, hskput, get, put, ack]")
	public String command;
	@PathwayMessageField(length = 30, comment = "파일명")
	public String filename;
	@PathwayMessageField(length = 3, comment = "상태 : 000:정상, 001:해당파일없음")
	public String status;
	@PathwayMessageField(comment = "파일 크기 Bytes 수 - long 숫자")
	public long fileSize;
	@PathwayMessageField(comment = "하나의 블럭으로 전송되는 Bytes 수( 블럭단위로 전송)")
	public int bytesOfBlock;

	private List<String> allMessage = Arrays.asList("hskget", "hskput", "get",
			"put", "ack");

	public LogFtpHeader() {
		super.acceptableMsg = new String[] { "hskget", "hskput", "get", "put",
				"ack" };
	}

	@Override
	public String getMsgNo() {
		// Trimming lets a command shorter than its 6-character field, such as "get " with trailing
		// spaces, compare equal to "get".
		return command.trim();
	}

	@Override
	public void setMsgNo(String command) {
		this.command = command;
	}
}
