/*
 * Declares the monitoring message header: a right-padded 4-character message number, a
 * 40-character service name and a 10-character date. The message number is the raw msgNo field.
 */
package com.fenriria.smon;

import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessageField;

/**
 * 전문의 헤드를 구성하는 클래스
 * 
 */
public class SmonHeader extends HeaderTopMessage {
	@PathwayMessageField(length = 4, pad = "right", comment = "전문번호")
	public String msgNo;
	@PathwayMessageField(length = 40, comment = "요청자가 set하는 서비스명(=폴더)")
	public String serviceName;
	@PathwayMessageField(length = 10, comment = "전문발생일 yyyy-MM-dd")
	public String msgDate;

	@Override
	public String getMsgNo() {
		return msgNo;
	}

	@Override
	public void setMsgNo(String msgNo) {
		this.msgNo = msgNo;
	}

	/**
	 * Default constructor
	 */
	public SmonHeader() {
		// Accepted numbers are S001 to S005, INIT, and four spaces for a blank message number.
		setAcceptableMsg(new String[] { "S001", "S002", "S003", "S004", "S005", "INIT", "    " });
	}
}
