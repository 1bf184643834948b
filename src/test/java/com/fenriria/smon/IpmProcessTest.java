package com.fenriria.smon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.demo.DemoHeader;
import com.fenriria.process.TcpServer;

import org.junit.jupiter.api.Test;

/**
 * This JVM is the IPM process (GCD and PCD IPM), started as SPIService.startProcess() starts it;
 * the IPM engine hands it the explorer's commands on enginePort + 1.
 */
class IpmProcessTest {

	private static void command(String command) throws Exception {
		SmonMessage stop = new SmonMessage();
		stop.header.msgNo = "S002";
		stop.command = command;
		stop.gcd = "G1";
		stop.pcd = "P1";
		PathwayMessage fromExplorer = new PathwayMessage(stop);
		fromExplorer.setTraceNumber("EXP-0000001");
		Pathway.getAPI().callNoWait("IPM", fromExplorer);
	}

	@Test
	void explorerCommandsStopAndStartAProcessOfTheIpmJvm() throws Exception {
		TestHome.create("IpmProcessTest");
		int enginePort = TestHome.freePort();
		TestHome.pathway(enginePort, TestHome.process("P1", TestHome.freePort(), "demoAnchor", "G1") + TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.boot("IPM", "IPM");
		TcpServer ipm = new TcpServer(enginePort + 1);
		Pathway.getSPI().tcpServerMap.put("IPM:IPM", ipm);
		ipm.start();
		Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean("P1"));
		Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean("P1"));
		TcpServer p1 = Pathway.getSPI().getTcpServer("G1:P1");

		command("stop");
		for (int i = 0; i < 50 && p1.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(p1.isRunning());
		command("start");
		for (int i = 0; i < 50 && !p1.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertTrue(p1.isRunning());
	}
}
