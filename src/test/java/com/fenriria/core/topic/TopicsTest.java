/*
 * Makes this JVM the SMON engine with the demo service and processes P1 and P2 in group G1. P1
 * runs in process, as IPM mode runs it, and P2 is never started. Each test subscribes a client to
 * one event through TestHome and reads the pushed IDETopicEvents from an Events queue. It then
 * disconnects and checks that the engine stops pushing.
 */
package com.fenriria.core.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;
import com.fenriria.monitor.CoreLoggerListener;
import com.fenriria.monitor.CoreLoggerMonitor;
import com.pwy.explorer.monitor.MonitoringValues;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This JVM is the SMON engine; P1 runs in it (started as the IPM mode starts processes), P2 is
 * configured but down.
 */
class TopicsTest {

	@BeforeAll
	static void startEngine() throws Exception {
		TestHome.create("TopicsTest");
		TestHome.pathway(TestHome.freePort(), TestHome.process("P1", TestHome.freePort(), "demoAnchor", "G1") + TestHome.process("P2", TestHome.freePort(), "demoAnchor", "G1")
				+ TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.boot("n/a", "SMON");
		TestHome.startEngine();
		// createProcess precedes startProcess; both look up P1's bean from the loaded config.
		Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean("P1"));
		Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean("P1"));
	}

	@Test
	void tailedLogLinesReachTheServerViewSubscriberUntilItCloses() throws Exception {
		TestHome.Events events = new TestHome.Events();
		Receiver explorer = TestHome.subscribe(new IDETopicEvent("requestServerViewDataEvent"), events);
		TestHome.waitSubscribers(1);
		// Log files are created empty before their tailers start, and the sleep lets the tailers
		// settle so only later appends are sent.
		TestHome.write("logs/G1/P1/dump/dump.log", "");
		TestHome.write("tailed.log", "");
		Pathway.getSPI().startLogMonitoring("dump", "requestDumpLoggerDataEvent");
		new CoreLoggerMonitor(new CoreLoggerListener(TestHome.home.resolve("tailed.log").toString(), "P1")).start();
		Thread.sleep(1500);

		TestHome.append("logs/G1/P1/dump/dump.log", "P1 RECV 0001 [hello");
		// A dump line of P1 is pushed with P1's group and service name, and is also copied into
		// SMON's own dump log.
		IDETopicEvent dump = events.next("requestDumpLoggerDataEvent");
		assertEquals("P1 RECV 0001 [hello", dump.getSubscribe());
		assertEquals("G1", dump.getEventGcd());
		assertEquals("demo", dump.getSname());
		TestHome.waitFor("logs/SMON/dump/dump.log", "P1 RECV 0001 [hello", 5000);
		TestHome.append("tailed.log", "core line");
		// The core-log tailer pushes under another event name than the one subscribed, and copies
		// the line into SMON's core log.
		assertEquals("core line", events.next("requestLoggerDataEvent").getSubscribe());
		TestHome.waitFor("logs/SMON/core/core.log", "core line", 5000);

		explorer.disConnect();
		// After disconnect the engine's subscriber count returns to zero.
		TestHome.waitSubscribers(0);
	}

	@Test
	void monitoringSubscriberGetsAValueForEachProcessUntilItCloses() throws Exception {
		TestHome.Events events = new TestHome.Events();
		Receiver explorer = TestHome.subscribe(new IDETopicEvent("requestMonitoringDataEvent", 1), events);
		@SuppressWarnings("unchecked")
		List<MonitoringValues> values = (List<MonitoringValues>) events.next("requestMonitoringDataEvent").getSubscribe();
		// One value per configured process, in no fixed order, so P1 and P2 are picked by key.
		assertEquals(2, values.size());
		MonitoringValues p1 = values.get(0).getModelKey().equals("G1:P1") ? values.get(0) : values.get(1);
		MonitoringValues p2 = values.get(0) == p1 ? values.get(1) : values.get(0);
		assertTrue(p1.getHeapMemory() > 0 && p1.getThreadsUsage() > 0, p1.getName());
		assertEquals("G1:P2", p2.getName());
		// P2 is down, so its heap reads 0, while running P1 reports positive heap and thread
		// figures.
		assertEquals(0, p2.getHeapMemory());

		explorer.disConnect();
		TestHome.waitFor("logs/SMON/core/core.log", "monitor channel closed", 5000);
		events.events.clear();
		// Events are cleared after the close is logged; 2.5 seconds with nothing new shows that
		// pushing stopped.
		Thread.sleep(2500);
		assertTrue(events.events.isEmpty(), "still pushed after close");
	}
}
