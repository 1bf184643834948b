package com.fenriria.config;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Base for service entries. serviceName, pmoClassName and port are written by XStream as XML
 * attributes, and the other fields as child elements.
 */
public abstract class AbstractProcessProperties {
	/**
	 * role of Pathway Monitoring Services
	 */
	public static enum ROLE {
		PathMonitoring, PathLogCollector, CustomService
	}

	@XStreamAsAttribute
	public String serviceName;
	public String serviceType;
	@XStreamAsAttribute
	public String pmoClassName;
	@XStreamAsAttribute
	public int port;
	/**
	 * number of duplicated services
	 */
	public int duplicatingServicesNumber = 0;
	/**
	 * whether the service is outside its service time
	 */
	public boolean outOfServiceTime = false;

	public boolean isOutOfServiceTime() {
		return outOfServiceTime;
	}

	public void setOutOfServiceTime(boolean outOfServiceTime) {
		this.outOfServiceTime = outOfServiceTime;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the duplicatingServicesNumber
	 */
	public int getDuplicatingServicesNumber() {
		return duplicatingServicesNumber;
	}

	/**
	 * @param duplicatingServicesNumber
	 *            the duplicatingServicesNumber to set
	 */
	public void setDuplicatingServicesNumber(int duplicatingServicesNumber) {
		this.duplicatingServicesNumber = duplicatingServicesNumber;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the pmoClassName
	 */
	public String getPmoClassName() {
		return pmoClassName;
	}

	/**
	 * @param pmoClassName
	 *            the pmoClassName to set
	 */
	public void setPmoClassName(String pmoClassName) {
		this.pmoClassName = pmoClassName;
	}

	public ROLE getServiceRole() {
		ROLE ret;
		// A switch on a String throws NullPointerException when serviceName is null. Matching is
		// exact and case-sensitive, so any other spelling falls through to CustomService.
		switch (serviceName) {
		case "pathmon":
			ret = ROLE.PathMonitoring;
			break;
		case "pathlog":
			ret = ROLE.PathLogCollector;
			break;
		default:
			ret = ROLE.CustomService;
		}
		return ret;
	}

	/**
	 * Only the names "pathmon" and "pathlog" count as engines. Every other name is treated as a
	 * custom service.
	 */
	public boolean isEngine() {
		return getServiceRole() != ROLE.CustomService;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

}
