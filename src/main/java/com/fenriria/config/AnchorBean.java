/*
 * Holds one anchor's settings as a plain bean that XStream maps to an anchor element, with the
 * name written as an attribute and the other fields as child elements; PathwayXMLConfig files each
 * anchor under this name.
 */
package com.fenriria.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("anchor")
public class AnchorBean {

	@XStreamAsAttribute
	String name;
	String tcpIdleTime = "-1";
	String log = "PlainLog";
	String serviceDir;
	String messageType;

	/**
	 * Every field is set from its argument, so passing null replaces the -1 idle time and PlainLog
	 * defaults.
	 */
	public AnchorBean(String name, String tcpIdleTime, String log, String serviceDir, String messageType) {
		super();
		this.name = name;
		this.tcpIdleTime = tcpIdleTime;
		this.log = log;
		this.serviceDir = serviceDir;
		this.messageType = messageType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTcpIdleTime() {
		return tcpIdleTime;
	}

	public void setTcpIdleTime(String tcpIdleTime) {
		this.tcpIdleTime = tcpIdleTime;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getServiceDir() {
		return serviceDir;
	}

	public void setServiceDir(String serviceDir) {
		this.serviceDir = serviceDir;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

}
