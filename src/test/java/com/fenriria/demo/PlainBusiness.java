/*
 * Serves message number D200 for the service "plain" by adding the request to the same
 * DemoBusiness.notes queue, so tests poll a single queue.
 */
package com.fenriria.demo;

import com.fenriria.core.pbo.AbstractPBO;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;

/** Test service "plain": a PBO without onMessage. */
public class PlainBusiness extends AbstractPBO {

	@PathwayMessageHandler(messageNo = { "D200" })
	public void note(PathwayMessage request) {
		DemoBusiness.notes.add(request);
	}
}
