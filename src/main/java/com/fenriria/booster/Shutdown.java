package com.fenriria.booster;

import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.smon.SmonMessage;

/**
 * JVM shutdown hook registered during booting. It repeats AbstractPathway.shutdown, unless that has
 * already closed the context.
 */
public class Shutdown extends Thread {

	@Override
	public void run() {
		if (!Pathway.getInstance().getAnnoCtx().isActive())
			return;
		CoreLog.info(System.getProperty("GCD") + ":" + System.getProperty("PCD") + " " + " Process Shutdown");
		// SMON and EXP processes do not notify smon. A failed notify still lets the pool and
		// context be released.
		if (!System.getProperty("PCD").equals("SMON") && !System.getProperty("PCD").equals("EXP")) {
			String logContext = (System.getProperty("GCD", "n/a").equals("n/a") ? "" : System.getProperty("GCD")) + ":" + System.getProperty("PCD") + " " + " Process Stopped ";
			try {
				SmonMessage smonReply = new SmonMessage();
				smonReply.command = "start";
				smonReply.gcd = System.getProperty("GCD");
				smonReply.pcd = System.getProperty("PCD");
				smonReply.direction = "reply";
				smonReply.arg = logContext;
				// Sent on this thread: the pool and the context are released right after.
				Pathway.getAPI().new CallNoWaitThread("smon", new PathwayMessage(smonReply)).run();
				CoreLog.info(logContext);
			} catch (Exception e) {
				CoreLog.info("Shutdown hook --> " + e.getMessage());
				e.printStackTrace();
			}

		}

		Pathway.getSPI().stopConnectorPool();
		CoreLog.info("release Connector");

		Pathway.getInstance().getAnnoCtx().close();
		CoreLog.info("release Context");
	}
}
