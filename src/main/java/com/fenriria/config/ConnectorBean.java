package com.fenriria.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Written as a "connector" element with every field as an attribute. PathwayXMLConfig keys its
 * connector map by name; anchor names the AnchorBean that describes the remote service.
 */
@XStreamAlias("connector")
public class ConnectorBean {

	@XStreamAsAttribute
	String name;
	@XStreamAsAttribute
	String ip;
	@XStreamAsAttribute
	String port;
	@XStreamAsAttribute
	String anchor;

	public ConnectorBean(String name, String ip, String port, String anchor) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.anchor = anchor;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getAnchor() {
		return anchor;
	}
}
