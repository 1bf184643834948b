/*
 * Construction boots the process through Starter.plugin, which fixes GCD and PCD to IPM; the
 * getters then hand out the Pathway singleton's API and SPI services.
 */
package com.fenriria.booster;

import com.fenriria.plugin.APIService;
import com.fenriria.plugin.SPIService;

public class NetStarWeb {

	String key = "There is no license key";

	public NetStarWeb() {
		Starter.plugin();
	}

	public APIService getAPI() {
		return Pathway.getAPI();
	}

	public SPIService getSPI() {
		return Pathway.getSPI();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void shutdown() {
		Pathway.getInstance().shutdown();
	}

	public static void main(String[] args) {
		new NetStarWeb();
	}

}
