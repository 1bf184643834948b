package com.fenriria.core.pbo;

import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;

/**
 * Base of every PBO (Pathway Business Object) in a service jar. IndexPSO indexes the direct
 * subclasses: each public method annotated with @PathwayMessageHandler takes one PathwayMessage
 * for the message numbers it names, and a public onMessage(PathwayMessage) takes the numbers no
 * handler names. PBOLoaders makes a new instance for every message.
 */
public abstract class AbstractPBO {

	/**
	 * Receives a reply that came after its caller had timed out (store and forward). Override it
	 * to handle such replies; by default it is only logged.
	 */
	public void onStoreAndForword(PathwayMessage pathwayMessage) {
		CoreLog.info(getClass().getName() + " : SAF [" + pathwayMessage.getMsgNo() + "] " + pathwayMessage.getTraceNumber() + " not handled");
	}
}
