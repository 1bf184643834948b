package com.fenriria.demo;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pbo.AbstractPBO;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Test service "demo": its PBO. What it sees is queued for the tests. */
public class DemoBusiness extends AbstractPBO {
	public static final BlockingQueue<PathwayMessage> notes = new LinkedBlockingQueue<PathwayMessage>();
	public static final BlockingQueue<PathwayMessage> saf = new LinkedBlockingQueue<PathwayMessage>();

	@PathwayMessageHandler(messageNo = { "D100" })
	public void add(PathwayMessage request) throws Exception {
		DemoMessage pmo = (DemoMessage) request.getPMO();
		Thread.sleep(pmo.delayMs);
		pmo.sum = pmo.a + pmo.b;
		Pathway.getAPI().pathReply(request);
	}

	@PathwayMessageHandler(messageNo = { "D200" })
	public void note(PathwayMessage request) {
		notes.add(request);
	}

	/** Objects other than the monitoring values: a String comes back in upper case. */
	public void onMessage(PathwayMessage request) throws Exception {
		if (request.getObjMessage() instanceof String) {
			request.setObjMessage(((String) request.getObjMessage()).toUpperCase());
			Pathway.getAPI().pathReply(request);
		}
	}

	@Override
	public void onStoreAndForword(PathwayMessage reply) {
		saf.add(reply);
	}
}
