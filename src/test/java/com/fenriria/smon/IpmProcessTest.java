/*
 * Runs the IPM process side in this JVM and checks how the IPM engine, run as a child JVM, turns
 * explorer commands into process stops and starts. The setup configures P1 and P3 in group G1 and
 * P2 in group G2, all on demoAnchor, and listens on enginePort + 1. It then creates and starts
 * every process and launches IpmEngine, and waits until the engine logs that monitoring began.
 * command sends an S002 message to IPM without waiting for a reply. waitRunning polls the process
 * state, and add makes a blocking demo call. The static engine, explorer and events fields are
 * shared by all tests.
 */
package com.fenriria.smon;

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
import com.fenriria.process.TcpServer;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This JVM is the IPM process (GCD and PCD IPM), started as SPIService.startProcess() starts it;
 * the IPM engine, a child JVM, hands it the explorer's commands on enginePort + 1.
 */
class IpmProcessTest {

	/**
	 * Sends the command for gcd G1 and the given pcd; the group test passes "n/a" as the pcd.
	 */
	private static void command(String command, String pcd) throws Exception {
		SmonMessage stop = new SmonMessage();
		stop.header.msgNo = "S002";
		stop.command = command;
		stop.gcd = "G1";
		stop.pcd = pcd;
		PathwayMessage fromExplorer = new PathwayMessage(stop);
		fromExplorer.setTraceNumber("EXP-0000001");
		Pathway.getAPI().callNoWait("IPM", fromExplorer);
	}

	/**
	 * Polls each "GCD:PCD" key up to 50 times, 100 ms apart (about 5 s per key), and stops early
	 * once isRunning matches; the final assert names the key that failed.
	 */
	private static void waitRunning(boolean running, String... keys) throws Exception {
		for (String key : keys) {
			TcpServer process = Pathway.getSPI().getTcpServer(key);
			for (int i = 0; i < 50 && process.isRunning() != running; i++) {
				Thread.sleep(100);
			}
			assertEquals(running, process.isRunning(), key);
		}
	}

	/**
	 * Sends D100 with a and b and returns the reply's sum, with a 5000 timeout; for example,
	 * add("G1:P1", 1, 2) gives 3.
	 */
	private static int add(String endpoint, int a, int b) throws Exception {
		return ((DemoMessage) ((PathwayMessage) Pathway.getAPI().syncCall(endpoint, DemoMessage.of("D100", "000001", a, b, 0), 5000)).getPMO()).sum;
	}

	static Process engine;
	static Receiver explorer;
	/**
	 * Collects pushed topic events for every test, so a test that reads them clears it first.
	 */
	static final TestHome.Events events = new TestHome.Events();

	@BeforeAll
	static void startIpmJvmAndEngine() throws Exception {
		TestHome.create("IpmProcessTest");
		int enginePort = TestHome.freePort();
		TestHome.pathway(enginePort, TestHome.process("P1", TestHome.freePort(), "demoAnchor", "G1") + TestHome.process("P2", TestHome.freePort(), "demoAnchor", "G2")
				+ TestHome.process("P3", TestHome.freePort(), "demoAnchor", "G1") + TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.boot("IPM", "IPM");
		// The listener is registered under "IPM:IPM" before start(), so lookups by that key find
		// it from then on.
		TcpServer ipm = new TcpServer(enginePort + 1);
		Pathway.getSPI().tcpServerMap.put("IPM:IPM", ipm);
		ipm.start();
		// Each configured process is created and then started, so that getTcpServer finds G1:P1,
		// G2:P2 and G1:P3.
		for (String pcd : Pathway.getSPI().getAllProcess()) {
			Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean(pcd));
			Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean(pcd));
		}
		engine = TestHome.java("engine.out", Collections.<String>emptyList(), IpmEngine.class.getName());
		// Waits up to 30 s for the engine's line in its own core.log before subscribing.
		TestHome.waitFor("logs/IPM/SMON/core/core.log", "Monitoring --> ", 30000);
		explorer = TestHome.subscribe(new IDETopicEvent("requestServerViewDataEvent"), events);
		Thread.sleep(1500);
	}

	@AfterAll
	static void stopEngine() {
		// Disconnects the explorer subscription before ending the engine process.
		explorer.disConnect();
		engine.destroy();
	}

	@Test
	void explorerCommandsStopAndStartAProcessThatListensAgainAtOnce() throws Exception {
		// The first call proves P1 answers before the stop; the 3 + 4 = 7 call after the restart
		// proves it listens again.
		assertEquals(3, add("G1:P1", 1, 2));
		command("stop", "P1");
		waitRunning(false, "G1:P1");
		command("start", "P1");
		waitRunning(true, "G1:P1");
		assertEquals(7, add("G1:P1", 3, 4));
	}

	@Test
	void groupStopReachesOnlyItsOwnProcessesAndTheEngineHearsOfEach() throws Exception {
		// G1's processes are not all before G2's
		command("stop", "n/a");
		// The group command must stop both G1 processes while G2:P2 keeps running and still
		// answers 2 + 3 = 5.
		waitRunning(false, "G1:P1", "G1:P3");
		waitRunning(true, "G2:P2");
		assertEquals(5, add("G2:P2", 2, 3));
		// The engine's log line for P3 shows it heard the stop of the last G1 process in the
		// configuration.
		TestHome.waitFor("logs/IPM/SMON/core/core.log", "SMON <- G1:P3 stop", 5000);
		// Restarts G1, so the other tests again find P1 and P3 running.
		command("start", "n/a");
		waitRunning(true, "G1:P1", "G1:P3");
	}

	@Test
	void engineTailsTheDumpLogOfTheIpmJvm() throws Exception {
		// Clearing the events first means next() can only return an event caused by the following
		// call.
		events.events.clear();
		assertEquals(11, add("G1:P3", 5, 6));
		assertTrue(((String) events.next("requestDumpLoggerDataEvent").getSubscribe()).contains("P3"));
	}
}
