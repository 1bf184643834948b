package com.fenriria.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Written as a "process" element with every field as an attribute. PathwayXMLConfig keys its
 * process map by code, and gcode is the group code; a process without one is in the group "n/a".
 */
@XStreamAlias("process")
public class ProcessBean {

	@XStreamAsAttribute
	String name;
	@XStreamAsAttribute
	String code;
	@XStreamAsAttribute
	String port;
	@XStreamAsAttribute
	String anchor;
	@XStreamAsAttribute
	String gcode;

	public ProcessBean(String name, String code, String port, String anchor, String gcode) {
		this.name = name;
		this.code = code;
		this.port = port;
		this.anchor = anchor;
		this.gcode = gcode;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getPort() {
		return port;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getGcode() {
		return gcode == null ? "n/a" : gcode;
	}

	public void setGcode(String gcode) {
		this.gcode = gcode;
	}
}
