/*
 * Boots this JVM as SMON over a pathway.xml where Q1 has no gcode and P5 belongs to G5. It checks
 * that Q1 is treated as group "n/a" in three places: its log path has no group folder, its
 * monitoring key is "n/a:Q1", and its address works without a group. Dump-log lines from both
 * processes must reach an explorer subscriber as events. Finally startg on G5 must launch P5 as a
 * separate JVM. The steps depend on order: subscribe and wait for the subscriber, create the logs,
 * start monitoring, then append.
 */
package com.fenriria.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.Receiver;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;
import com.pwy.explorer.monitor.MonitoringValues;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * This JVM is the SMON engine of a pathway.xml whose Q1 has no gcode; Q1 runs in it (started as
 * the IPM mode starts processes), P5 of group G5 is down.
 */
class NoGroupProcessTest {

	@Test
	void aProcessWithoutGcodeIsInTheGroupNa() throws Exception {
		TestHome.create("NoGroupProcessTest");
		// Q1 is written by hand without a gcode attribute, unlike TestHome.process, which always
		// passes a group.
		TestHome.pathway(TestHome.freePort(), "<process name=\"Q1\" code=\"Q1\" port=\"" + TestHome.freePort() + "\" anchor=\"demoAnchor\"/>\n"
				+ TestHome.process("P5", TestHome.freePort(), "demoAnchor", "G5") + TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.boot("n/a", "SMON");
		TestHome.startEngine();
		TestHome.Events events = new TestHome.Events();
		Receiver explorer = TestHome.subscribe(new IDETopicEvent("requestServerViewDataEvent"), events);
		// Waits until the engine counts the explorer subscriber; log events sent before that would
		// be lost.
		TestHome.waitSubscribers(1);
		// An ungrouped process logs under logs/<pcd>, a grouped one under logs/<gcd>/<pcd>; both
		// files are created empty before monitoring starts.
		TestHome.write("logs/Q1/dump/dump.log", "");
		TestHome.write("logs/G5/P5/dump/dump.log", "");
		Pathway.getSPI().startLogMonitoring("dump", "requestDumpLoggerDataEvent");
		// The 1.5 s pause lets the tailers open the files before lines are appended, so the first
		// appended line is not missed.
		Thread.sleep(1500);
		TestHome.append("logs/Q1/dump/dump.log", "Q1 line");
		assertEquals("Q1 line", events.next("requestDumpLoggerDataEvent").getSubscribe());
		TestHome.append("logs/G5/P5/dump/dump.log", "P5 line");
		assertEquals("P5 line", events.next("requestDumpLoggerDataEvent").getSubscribe());

		Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean("Q1"));
		Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean("Q1"));
		// a call as a client T1 makes it (the engine's own calls reach no PBO)
		PathwayMessage call = new PathwayMessage(DemoMessage.of("D100", "000001", 2, 3, 0));
		// The call is sent as from client T1 because, per the comment above, calls with the
		// engine's own PCD reach no PBO.
		call.setPcd("T1");
		assertEquals(5, ((DemoMessage) ((PathwayMessage) Pathway.getAPI().syncCall("Q1", call, 5000)).getPMO()).sum);
		Receiver monitor = TestHome.subscribe(new IDETopicEvent("requestMonitoringDataEvent", 1), events);
		@SuppressWarnings("unchecked")
		List<MonitoringValues> values = (List<MonitoringValues>) events.next("requestMonitoringDataEvent").getSubscribe();
		// Takes the entry whose name mentions Q1; it assumes the list has at least two entries
		// when the first one is not Q1.
		MonitoringValues q1 = values.get(0).getName().contains("Q1") ? values.get(0) : values.get(1);
		assertEquals("n/a:Q1", q1.getModelKey());
		assertTrue(q1.getHeapMemory() > 0, q1.getName());
		monitor.disConnect();
		explorer.disConnect();

		// P5 is down, so startg launches it as a real Starter JVM, which ends at the licence check
		// after writing its grouped core log.
		Pathway.getSPI().startg("G5");
		TestHome.waitFor("logs/G5/P5/core/core.log", "License check failed", 60000);
	}
}
