/*
 * A TopMessage subtype that XStream aliases as "PathLog Message", carrying a logger field, a log
 * level, a data length and the log bytes. getMsgNo and setMsgNo read and write the logger field.
 */
package com.fenriria.pathlog;

import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("PathLog Message")
public class LogMessage extends TopMessage{
	 
    @PathwayMessageField(length = 4, comment = "로거명")
    public String logger;
    @PathwayMessageField(length = 4, primitive = true, comment = "로그 등급")
    public int logLevel;
    @PathwayMessageField(length = 4, primitive = true, comment = "로그 데이타 길이")
    public int logLength;
    /**
     * Unlike the three fields above, which each give length 4, this field's annotation names
     * logLength in depends.
     */
    @PathwayMessageField(depends ="logLength" , comment = "로그 데이타")
    public byte[] log;

	public String getMsgNo() {
		return logger;
	}

	public void setMsgNo(String msgNo) {
		this.logger = msgNo;
	}
    
	
}
