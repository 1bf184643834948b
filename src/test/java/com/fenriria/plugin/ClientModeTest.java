/*
 * Starts this JVM as a client with PCD EXP and no group, checks it runs as an explorer, then
 * starts P1 in-process and calls it. It then launches a separate Starter JVM with PCD T9, which
 * pathway.xml does not list. That JVM must run as a client in group "n/a", write its core log and
 * stop at the licence check.
 */
package com.fenriria.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A client program: -DPCD=EXP without a group, then Pathway.initializePlugin() and
 * Pathway.getAPI(); and Starter with a PCD that pathway.xml does not hold.
 */
class ClientModeTest {

	@Test
	void explorerClientCallsAProcessAndAnUnknownPcdStartsAsAClient() throws Exception {
		TestHome.create("ClientModeTest");
		int p1 = TestHome.freePort();
		TestHome.pathway(TestHome.freePort(), TestHome.process("P1", p1, "demoAnchor", "G1") + TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);

		// The system property must be set before initializePlugin reads it; no GCD is given.
		System.setProperty("PCD", "EXP");
		Pathway.initializePlugin();
		assertEquals(ProcessType.EXPLORER, Pathway.getSPI().getProcessType());
		TestHome.waitFor("logs/EXP/core/core.log", "EXP include pathway API", 1000);
		Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean("P1"));
		Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean("P1"));
		PathwayMessage reply = (PathwayMessage) Pathway.getAPI().syncCall("G1:P1", DemoMessage.of("D100", "000001", 20, 22, 0), 5000);
		assertEquals(42, ((DemoMessage) reply.getPMO()).sum);

		// The child JVM's output goes to t9.out; it must exit by itself within 60 s.
		Process client = TestHome.java("t9.out", Collections.singletonList("-DPCD=T9"), "com.fenriria.booster.Starter");
		assertTrue(client.waitFor(60, TimeUnit.SECONDS), "T9 did not end");
		// The "n/a" before T9 is the group an unlisted client gets.
		String core = TestHome.waitFor("logs/T9/core/core.log", "n/a  T9 include pathway API", 1000);
		assertTrue(core.contains("License check failed"), core);
	}
}
