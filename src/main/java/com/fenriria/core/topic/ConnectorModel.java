/*
 * Serializable holder for a connector's name, remote IP, port and anchor, filled by the
 * constructor and read through public fields.
 */
package com.fenriria.core.topic;

import java.io.Serializable;

public class ConnectorModel implements Serializable {
	public String name;
	public String remoteIp;
	public int port;
	public String anchor;
	
	public ConnectorModel(String name, String remoteIp, int port, String anchor) {
		super();
		this.name = name;
		this.remoteIp = remoteIp;
		this.port = port;
		this.anchor = anchor;
	}
	
	
}
