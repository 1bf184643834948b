/*
 * Serializable snapshot of one process. Its identifiers and port are copied from the ProcessBean,
 * its service directory and message type are looked up from its anchor bean, and the pid and
 * running flag come from the caller.
 */
package com.fenriria.core.topic;

import com.fenriria.booster.Pathway;
import com.fenriria.config.ProcessBean;

import java.io.Serializable;

public class ProcessModel implements Serializable {
	public int pid;
	public String name;
	public String pcd;
	public String gcd;
	public int port;
	public String msgType;
	public String anchor;
	public boolean running = false;
	public String service;
	
	public ProcessModel(ProcessBean pBean, int pid, boolean running) {
		this.pid = pid;
		this.name = pBean.getName(); 
		this.pcd = pBean.getCode(); 
		this.gcd = pBean.getGcode();
		// Throws NumberFormatException when the configured port is not a decimal integer.
		this.port  = Integer.parseInt(pBean.getPort());
		this.anchor  = pBean.getAnchor();
		this.service = Pathway.getSPI().getAnchorBean(pBean.getAnchor()).getServiceDir();
		this.msgType = Pathway.getSPI().getAnchorBean(pBean.getAnchor()).getMessageType();
		this.running = running;
	}
}
