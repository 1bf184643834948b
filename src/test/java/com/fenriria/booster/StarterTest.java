/*
 * Runs the two entry classes in child JVMs against one scratch home. Its pathway config declares
 * an engine port, process P1 in group G1 and the demo anchor. Every start goes through start(),
 * which needs the child to end within 60 seconds with exit code 0. The core log must then show a
 * LISTEN line before the licence-check failure, and the returned log text is searched for what
 * that start should report.
 */
package com.fenriria.booster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The README's starts, each in a child JVM: the licence check ends every one of them.
 */
class StarterTest {

	/**
	 * Chosen once in home() and shared by every test, since the config written there holds them.
	 */
	static int enginePort, p1;

	@BeforeAll
	static void home() throws Exception {
		TestHome.create("StarterTest");
		enginePort = TestHome.freePort();
		p1 = TestHome.freePort();
		TestHome.pathway(enginePort, TestHome.process("P1", p1, "demoAnchor", "G1") + TestHome.anchor("demoAnchor", "demo", "com.fenriria.demo.DemoHeader"));
	}

	private static String start(String name, List<String> jvmArgs, String mainClass, String log) throws Exception {
		Process process = TestHome.java(name + ".out", jvmArgs, mainClass);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), name + " did not end");
		assertEquals(0, process.exitValue());
		String core = TestHome.waitFor(log, "License check failed", 1000);
		// Order check: the child must have opened its port before the licence check stopped it.
		assertTrue(core.indexOf("LISTEN: ") < core.indexOf("License check failed"), core);
		return core;
	}

	@Test
	void smonEngineListensThenMeetsTheLicenceCheck() throws Exception {
		String core = start("smon", Collections.singletonList("-DPCD=SMON"), "com.fenriria.booster.Starter", "logs/SMON/core/core.log");
		assertTrue(core.contains("GCD(=Group Code) : n/a,\tPCD(=Process Code) : SMON"), core);
		assertTrue(core.contains("SMON Process Ready (LISTEN: " + enginePort + ")"), core);
		// In this start P1 is only configured, not running, so the SMON status line reports it
		// stopped.
		assertTrue(core.contains("G1:P1\tP1(" + p1 + ") is stopped"), core);
	}

	@Test
	void processListensAndItsShutdownHookReleasesPoolAndContext() throws Exception {
		String core = start("p1", Arrays.asList("-DGCD=G1", "-DPCD=P1"), "com.fenriria.booster.Starter", "logs/G1/P1/core/core.log");
		assertTrue(core.contains("G1:P1  Process Started (LISTEN: " + p1 + ")"), core);
		// Waits for the shutdown hook's last step; the stop and the connector release must already
		// be in the text read at the licence failure.
		TestHome.waitFor("logs/G1/P1/core/core.log", "release Context", 1000);
		assertTrue(core.contains("G1:P1  Process Stopped") && core.contains("release Connector"), core);
	}

	@Test
	void ipmPluginModeStartsEveryProcessInOneJvm() throws Exception {
		String core = start("ipm", Collections.<String>emptyList(), "com.fenriria.booster.NetStarWeb", "logs/IPM/IPM/core/core.log");
		// In plugin mode the IPM listener takes the port after the engine port, and P1, started in
		// the same JVM, reports running.
		assertTrue(core.contains("IPM Process Ready (LISTEN: " + (enginePort + 1) + ")"), core);
		assertTrue(core.contains("NetStar : IPM Plugin Mode"), core);
		assertTrue(core.contains("G1:P1\tP1(" + p1 + ") is running"), core);

		// SMON started under group IPM reports IPM mode on the engine port itself.
		core = start("ipmEngine", Arrays.asList("-DGCD=IPM", "-DPCD=SMON"), "com.fenriria.booster.Starter", "logs/IPM/SMON/core/core.log");
		assertTrue(core.contains("SMON Process Ready (LISTEN: " + enginePort + ")") && core.contains("NetStarEngine : IPM Mode"), core);
	}
}
