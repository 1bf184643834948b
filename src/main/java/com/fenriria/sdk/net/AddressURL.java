/*
 * Holds a name and a list of target URL strings, which XStream maps to an Action element with a
 * name attribute and one targetURL child per list item.
 */
package com.fenriria.sdk.net;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@XStreamAlias("Action")
public class AddressURL {
	@XStreamAsAttribute
	String name = "dsdds";
	
    @XStreamImplicit(itemFieldName="targetURL")
	List<String> targetsURLs;
	
	
	public AddressURL(String name, String[] targets) {
		this.name = name;
		// Arrays.asList gives a fixed-size list backed by the given array, so add or remove on it
		// throws; the wrapper only serializes access.
		this.targetsURLs = Collections.synchronizedList(Arrays.asList(targets));
			
	}

	public List<String> getTargetsURLs() {
		return targetsURLs;
	}

	public void setTargetsURLs(List<String> targetsURLs) {
		this.targetsURLs = targetsURLs;
	}

}
