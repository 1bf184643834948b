package com.fenriria.config;

import com.fenriria.sdk.net.AddressURL;
import com.fenriria.sdk.net.EndPointURIs;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Written as a "Service" element, carrying the inherited attributes.
 */
@XStreamAlias("Service")
public class ServerProcessProperties extends AbstractProcessProperties {
	/**
	 * idle time of the service, -1 by default
	 */
	public int idleTime = -1;
	/**
	 * read timeout
	 */
	public int readTimeout = 20;
	/**
	 * listener to forward data to
	 */
	private AddressURL forwardingListener;
	/**
	 * outgoing endpoints
	 */
	private EndPointURIs wayOuts;
	private boolean dumpHexMode = false;
	private boolean dumpHiddenMode = false;

	/**
	 * duplicatingServicesNumber and outOfServiceTime keep their defaults of 0 and false.
	 */
	public ServerProcessProperties(String serviceName, String serviceType, int port, String pmoClassName, int idleTime,
			int readTimeout) {
		this.serviceName = serviceName;
		this.port = port;
		this.pmoClassName = pmoClassName;
		this.idleTime = idleTime;
		this.readTimeout = readTimeout;
		this.serviceType = serviceType;
	}

	/**
	 * Leaves idleTime at -1 and readTimeout at 20. forwardingListener and wayOuts stay null and
	 * the dump flags stay false.
	 */
	public ServerProcessProperties() {
	}

	/**
	 * @return the forwardingListener
	 */
	public AddressURL getForwardingListener() {
		return forwardingListener;
	}

	/**
	 * @param forwardingListener
	 *            the forwardingListener to set
	 */
	public void setForwardingListener(AddressURL forwardingListener) {
		this.forwardingListener = forwardingListener;
	}

	/**
	 * @return the wayOuts
	 */
	public EndPointURIs getWayOuts() {
		return wayOuts;
	}

	/**
	 * @param wayOuts
	 *            the wayOuts to set
	 */
	public void setWayOuts(EndPointURIs wayOuts) {
		this.wayOuts = wayOuts;
	}

	/**
	 * @return idleTime
	 */
	public int getIdleTime() {
		return idleTime;
	}

	/**
	 * @param idleTime
	 */
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	/**
	 * @return readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @param readTimeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * @param serviceName
	 *            the serviceName to set
	 */
	@Override
	public void setServiceName(String serviceName) {
		// getServiceRole reads this value, so "pathmon" or "pathlog" make the service an engine.
		this.serviceName = serviceName;
	}

	/**
	 * @return the port
	 */
	@Override
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	@Override
	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDumpHexMode() {
		return dumpHexMode;
	}

	public void setDumpHexMode(boolean dumpHexMode) {
		this.dumpHexMode = dumpHexMode;
	}

	public boolean isDumpHiddenMode() {
		return dumpHiddenMode;
	}

	public void setDumpHiddenMode(boolean dumpHiddenMode) {
		this.dumpHiddenMode = dumpHiddenMode;
	}

}
