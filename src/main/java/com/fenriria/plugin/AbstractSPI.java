/*
 * Holds one PathwayXMLConfig, set and returned by the accessors; it is null until the setter is
 * called.
 */
package com.fenriria.plugin;

import com.fenriria.config.PathwayXMLConfig;

public class AbstractSPI {

	private PathwayXMLConfig pathwayXMLConfig;
	public AbstractSPI() {
		
	}
	
	public void setPathwayXMLConfig(PathwayXMLConfig pathwayXMLConfig) {
		this.pathwayXMLConfig = pathwayXMLConfig;
	}
	
	public PathwayXMLConfig getPathwayXMLConfig() {
		return pathwayXMLConfig;
	}

}
