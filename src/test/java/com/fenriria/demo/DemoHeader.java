package com.fenriria.demo;

import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessageField;

/** Test service "demo": the header every demo message starts with. */
public class DemoHeader extends HeaderTopMessage {
	@PathwayMessageField(length = 4)
	public String msgNo;

	public DemoHeader() {
		setAcceptableMsg(new String[] { "D100", "D200" });
	}

	@Override
	public String getMsgNo() {
		return msgNo;
	}

	@Override
	public void setMsgNo(String msgNo) {
		this.msgNo = msgNo;
	}
}
