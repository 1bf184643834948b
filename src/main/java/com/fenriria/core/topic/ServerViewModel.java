/*
 * Serializable view of the engine: its process type plus process and connector lists that start
 * empty for callers to fill.
 */
package com.fenriria.core.topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerViewModel implements Serializable {
	public String enginProcessType;
	public List<ProcessModel> allProcess = new ArrayList<ProcessModel>();
	public List<ConnectorModel> allConnector = new ArrayList<ConnectorModel>();
}
