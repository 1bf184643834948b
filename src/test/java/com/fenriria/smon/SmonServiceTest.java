/*
 * Runs the SMON engine in this JVM against three G1 processes and one connector, toP1, and checks
 * three things: the logs and explorer events a process report produces, an explorer start command,
 * and log downloads by an FTP client run as a child JVM. startEngine writes the configuration,
 * boots with gcd "n/a" and pcd "SMON", and starts the engine once for all tests. Processes are
 * started in two ways: in this JVM, so the logged pid is this JVM's own, or as separate JVMs that
 * end at the licence check.
 */
package com.fenriria.smon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.Receiver;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.core.topic.TopicListener;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This JVM is the SMON engine (its listener started as SPIService.startProcess() starts it).
 */
class SmonServiceTest {

	@BeforeAll
	static void startEngine() throws Exception {
		TestHome.create("SmonServiceTest");
		StringBuilder processes = new StringBuilder();
		for (String pcd : new String[] { "P1", "P2", "P3" }) {
			processes.append(TestHome.process(pcd, TestHome.freePort(), "demoAnchor", "G1"));
		}
		// The connector entry makes toP1 appear in sys.log next to the processes, which the first
		// test checks.
		TestHome.pathway(TestHome.freePort(), processes + "<connector name=\"toP1\" ip=\"127.0.0.1\" port=\"1\" anchor=\"demoAnchor\"/>\n"
				+ TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.boot("n/a", "SMON");
		TestHome.startEngine();
	}

	@Test
	void processReportAndStopNoticeAreLoggedAndPushedToTheExplorer() throws Exception {
		TestHome.Events events = new TestHome.Events();
		Receiver explorer = TestHome.subscribe(new IDETopicEvent("requestServerViewDataEvent"), events);
		explorer.addListener(new TopicListener());
		// Waits until the engine holds one subscriber, so the start report that follows is pushed
		// to it.
		TestHome.waitSubscribers(1);

		Pathway.getSPI().createProcess(Pathway.getSPI().getProcessBean("P1"));
		Pathway.getSPI().startProcess(Pathway.getSPI().getProcessBean("P1"));
		// P1 runs inside this JVM, so the expected pid is this JVM's own.
		TestHome.waitFor("logs/SMON/core/core.log", "SMON <- G1:P1 start (pid " + ProcessHandle.current().pid() + ")", 5000);
		IDETopicEvent event = events.next("requestServerViewDataEvent");
		assertEquals("P1", ((ServerViewModel) event.getSubscribe()).allProcess.get(0).name);
		// The sys.log text is returned once toP1 is logged, and P1 must already be in that same
		// text.
		String sys = TestHome.waitFor("logs/SMON/sys/sys.log", "INFO  toP1", 5000);
		assertTrue(sys.contains("INFO  P1"), sys);

		// a real process: it ends at the licence check and its shutdown hook tells SMON
		Process p2 = TestHome.java("p2.out", Arrays.asList("-DGCD=G1", "-DPCD=P2"), "com.fenriria.booster.Starter");
		// The process must end within 60 s; its stop notice is then expected in SMON's core.log.
		assertTrue(p2.waitFor(60, TimeUnit.SECONDS));
		TestHome.waitFor("logs/SMON/core/core.log", "SMON <- G1:P2  Process Stopped", 5000);
		explorer.disConnect();
	}

	@Test
	void explorerStartCommandReachesProcessCommand() throws Exception {
		SmonMessage command = new SmonMessage();
		command.header.msgNo = "S001";
		command.command = "start";
		command.gcd = "G1";
		command.pcd = "P3";
		PathwayMessage fromExplorer = new PathwayMessage(command);
		fromExplorer.setTraceNumber("EXP-0000001");
		// Sent to the smon endpoint without waiting; the result is read only from P3's own
		// core.log.
		Pathway.getAPI().callNoWait("smon", fromExplorer);
		// started through script/runit.xml, P3 listens and then meets the licence check
		String core = TestHome.waitFor("logs/G1/P3/core/core.log", "License check failed", 60000);
		// The Started line must carry the port configured for P3 and must come before the licence
		// failure that ends the wait.
		assertTrue(core.contains("G1:P3  Process Started (LISTEN: " + Pathway.getSPI().getProcessBean("P3").getPort() + ")"), core);
	}

	@Test
	void ftpClientDownloadsALogInBlocks() throws Exception {
		byte[] sample = new byte[10000];
		// The fixed seed 7 gives the same 10000 bytes on every run.
		new Random(7).nextBytes(sample);
		TestHome.write("logs/SMON/dump/dump-sample.log", "");
		Files.write(TestHome.home.resolve("logs/SMON/dump/dump-sample.log"), sample);
		// A file in a subfolder of sys, used to show that a nested name is refused.
		TestHome.write("logs/SMON/sys/sub/x.log", "outside sys");
		// core.log is measured before the download because it keeps growing during it.
		long coreBefore = Files.size(TestHome.home.resolve("logs/SMON/core/core.log"));

		// The five names cover a normal file, the growing core.log, a missing file, a path that
		// climbs out of the folder and a nested path.
		Process client = TestHome.java("ftp.out", Collections.<String>emptyList(), FtpDownload.class.getName(), "dump-sample.log", "core.log", "missing.log", "../core/core.log", "sub/x.log");
		boolean ended = client.waitFor(60, TimeUnit.SECONDS);
		// The client is killed whether or not it ended, so a hung download does not leave a JVM
		// behind, and the assert comes after.
		client.destroyForcibly();
		assertTrue(ended, "the download did not end");
		// sub/x.log is the last name requested, so its appearance means the output is complete.
		String out = TestHome.waitFor("ftp.out", "sub/x.log", 1000);
		// 10000 is the sample's full size, announced on the client's line for that file.
		assertTrue(out.contains("dump-sample.log 10000 4096"), out);
		assertArrayEquals(sample, Files.readAllBytes(TestHome.home.resolve("download-dump-sample.log")));
		// each block is written to core.log again, so only the announced size ends the download
		int coreSize = Integer.parseInt(out.replaceAll("(?s).*\ncore.log (\\d+) .*", "$1"));
		assertTrue(coreSize >= coreBefore, out);
		// The download is compared with only the first coreSize bytes of core.log, because the log
		// has grown since the size was announced.
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(TestHome.home.resolve("logs/SMON/core/core.log")), coreSize), Files.readAllBytes(TestHome.home.resolve("download-core.log")));
		// Every refused name reports -1 and 0.
		assertTrue(out.contains("missing.log -1 0") && out.contains("../core/core.log -1 0") && out.contains("sub/x.log -1 0"), out);
		// /proc/self/fd lists this JVM's open descriptors on Linux; none may still resolve to the
		// sample file after it has been sent.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith("dump-sample.log"), "the downloaded file is still open");
		}
	}
}
