package com.fenriria.sdk.net;

import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.URISyntaxException;

public class URI {
	String scheme;
	String host;
	int port;
	String path = "/";
	public URI(String endPoint) throws URISyntaxException {
		
		// Rejects early only inputs where this sum is 2, e.g. "a:b:c" gives -1 + 3; other bad
		// inputs fail inside the try block.
		if ((endPoint.indexOf("://") +(endPoint.split(":").length)) ==2)
			throw new URISyntaxException(endPoint,endPoint);
		
		try {
			String[] schemeSplit = endPoint.split("://");
			
				/* gethost & port - host 変換 */
			String[] addressSplit = schemeSplit[1].split("/");
			
			// Rebuilds the path from the segments after the authority: "h:80/a/b" yields "/a/b/",
			// trimmed below to "/a/b"; with no segments it stays "/" and becomes "".
			for (int k=1; k<addressSplit.length; k++) {
				path += addressSplit[k] + "/"; 	
			}
			
			path = (path.equals("/")) ?  "" : path.substring(0, path.length()-1);
			
			HostAndPort hp = HostAndPort.fromString(addressSplit[0]).requireBracketsForIPv6();
		
			scheme = schemeSplit[0];
			host = hp.getHostText();
			// Guava throws IllegalStateException when no port was given, so a port is required.
			port = hp.getPort();
			
			// Performs a name lookup, which may block; an unknown host becomes URISyntaxException.
			host = InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			throw new URISyntaxException(endPoint,endPoint);
		}
	}
	
	public String getScheme() {
		return scheme;
	}
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	public String getPath() {
		return path;
	}
	
	@Override
	public String toString() {
		// Uses the resolved address, not the original host text.
		return scheme + "://" + host + ":" + port + path; 
	}

}
