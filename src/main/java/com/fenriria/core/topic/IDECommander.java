/*
 * Message type built on ObjectTopMessage whose constructor takes a command string and a parameter
 * string.
 */
package com.fenriria.core.topic;

import com.fenriria.core.pmo.ObjectTopMessage;

public class IDECommander extends ObjectTopMessage {
	public IDECommander(String command, String parm) {
		
	}
}
