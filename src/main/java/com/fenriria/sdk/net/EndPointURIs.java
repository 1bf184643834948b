package com.fenriria.sdk.net;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@XStreamAlias("EndPoints")
public class EndPointURIs {
	@XStreamAsAttribute
	String name;
	
    @XStreamImplicit(itemFieldName="endPoint")
	List<String> endPoints;
	
	
	public EndPointURIs(String name, String[] endPoints) {
		this.name = name;
		this.endPoints = Collections.synchronizedList(Arrays.asList(endPoints));
		
	}

	public List<String> getEndPoints() {
		return endPoints;
	}
	
	/**
	 * Round-robin pick: returns the head, then rotates the list by one. An empty list throws here.
	 * Synchronized, so concurrent callers take turns and each pick goes with its own rotation.
	 */
	public synchronized String getEndPoint () {
		String ret =  endPoints.get(0);
		// Rotation only uses set, so it works on the fixed-size asList list; [a,b,c] becomes
		// [c,a,b], giving a, c, b, a on successive calls.
		Collections.rotate(endPoints, 1);
		return ret;
	}

	public void setEndPoints(List<String> endPoints) {
		this.endPoints = endPoints;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
