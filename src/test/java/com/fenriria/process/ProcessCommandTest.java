/*
 * Runs as the SMON engine and exercises ProcessCommand against live JVMs. It starts single
 * processes and groups, refuses a duplicate start, restarts, stops one process or a group, kills
 * by command line and prints the process list. Live processes are a compiled class named
 * com.fenriria.booster.Starter, built once in @BeforeAll, that just waits. standIn launches one
 * and waits until jvmstat lists it. The started list, kept per test instance, together with the
 * @AfterEach sweep by group prefix, kills everything a test left behind.
 */
package com.fenriria.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.ProcessModel;
import com.fenriria.core.topic.Receiver;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.sdk.exception.PathwayRunTimeException;
import com.fenriria.sdk.utils.JvmInfo;
import com.fenriria.sdk.utils.VMUtils;
import com.fenriria.demo.DemoBusiness;
import com.fenriria.demo.DemoHeader;
import com.fenriria.demo.DemoMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This JVM is the SMON engine. jvmstat sees every JVM on the machine, so the groups are named after
 * this JVM's pid: stop and stopg must reach only the JVMs this test starts.
 */
class ProcessCommandTest {

	static final String G = "G" + ProcessHandle.current().pid(), H = "H" + ProcessHandle.current().pid();
	/**
	 * Folder holding the compiled waiting Starter; set once by startEngine and read by standIn.
	 */
	static Path standInClasses;
	final List<Process> started = new ArrayList<Process>();

	@BeforeAll
	static void startEngine() throws Exception {
		TestHome.create("ProcessCommandTest");
		// P1 and P2 are in group G, P3 and P4 in group H, so group commands on one group can be
		// checked against the other.
		TestHome.pathway(TestHome.freePort(), TestHome.process("P1", TestHome.freePort(), "demoAnchor", G) + TestHome.process("P2", TestHome.freePort(), "demoAnchor", G)
				+ TestHome.process("P3", TestHome.freePort(), "demoAnchor", H) + TestHome.process("P4", TestHome.freePort(), "demoAnchor", H)
				+ TestHome.anchor("demoAnchor", "demo", DemoHeader.class.getName()));
		TestHome.service("demo", DemoHeader.class, DemoMessage.class, DemoBusiness.class);
		TestHome.boot("n/a", "SMON");
		TestHome.startEngine();

		// A real Starter ends at the licence check, so a live process is this stand-in: a class of
		// the same name whose main only waits (until its stdin closes, i.e. until this JVM ends);
		// with -Dslow=true it takes 20 s to end once asked to.
		standInClasses = TestHome.home.resolve("standin");
		Path source = standInClasses.resolve("com/fenriria/booster/Starter.java");
		Files.createDirectories(source.getParent());
		Files.write(source, "package com.fenriria.booster; public class Starter { public static void main(String[] a) throws Exception { if (Boolean.getBoolean(\"slow\")) Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { Thread.sleep(20000); } catch (InterruptedException e) { } })); System.in.read(); } }".getBytes());
		// Compiles the class at run time, which needs a JDK; 0 means the compilation succeeded.
		assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", standInClasses.toString(), source.toString()));
	}

	/** A stand-in Starter JVM for gcd:pcd (gcd null: no -DGCD), returned once jvmstat lists it. */
	Process standIn(String gcd, String pcd, String... jvmArgs) throws Exception {
		// The java binary of this runtime is used, with the waiting class folder as the only
		// classpath.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DPCD=" + pcd, "-cp", standInClasses.toString(), "com.fenriria.booster.Starter"));
		// JVM options are inserted at index 1, right after the java binary, because options after
		// the main class would become program arguments.
		command.addAll(1, Arrays.asList(jvmArgs));
		if (gcd != null) {
			// -DGCD is also inserted at index 1, ahead of the extra options; with gcd null the JVM
			// gets no group.
			command.add(1, "-DGCD=" + gcd);
		}
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		started.add(p);
		// Polls up to 100 times every 100 ms, about 10 s in all, because jvmstat lists a new JVM
		// only after it has started.
		for (int i = 0; i < 100; i++) {
			for (JvmInfo vm : VMUtils.getVMs()) {
				if (vm.getProcessId() == p.pid()) {
					return p;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("jvmstat does not list the stand-in " + gcd + ":" + pcd);
	}

	/** Stops the stand-ins, and any real Starter of this test's groups still alive. */
	@AfterEach
	void stopWhatWasStarted() {
		for (Process p : started) {
			p.destroyForcibly();
		}
		// Starters launched by ProcessCommand are not in started, so they are found by their
		// jvmstat process name, which starts with "G<pid>:" or "H<pid>:".
		for (JvmInfo vm : VMUtils.getVMs()) {
			if (vm.getProcessName().startsWith(G + ":") || vm.getProcessName().startsWith(H + ":")) {
				ProcessHandle.of(vm.getProcessId()).ifPresent(ProcessHandle::destroyForcibly);
			}
		}
	}

	/**
	 * Runs the action with System.out sent to a buffer and returns what it printed; the finally
	 * block restores the console even if the action throws.
	 */
	static String out(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void startLaunchesTheStarterRefusesALiveOneAndRestartReplacesIt() throws Exception {
		ProcessCommand.start(H, "P4");
		String core = TestHome.waitFor("logs/" + H + "/P4/core/core.log", "License check failed", 60000);
		// The LISTEN line with P4's configured port must come before the licence failure, which
		// shows the server opened its port first.
		int listen = core.indexOf(H + ":P4  Process Started (LISTEN: " + Pathway.getSPI().getProcessBean("P4").getPort() + ")");
		assertTrue(listen >= 0 && listen < core.indexOf("License check failed"), core);

		standIn(H, "P3");
		// With a live P3 in group H, start must refuse with a message ending "P3 is running
		// already" and create no log folder for P3.
		PathwayRunTimeException e = assertThrows(PathwayRunTimeException.class, () -> ProcessCommand.start(H, "P3"));
		assertTrue(e.getMessage().endsWith("P3 is running already"), e.getMessage());
		assertFalse(Files.exists(TestHome.home.resolve("logs/" + H + "/P3")));

		// restart ends the waiting JVM and launches a real Starter in its place, which then writes
		// P3's core log.
		ProcessCommand.restart(H, "P3");
		TestHome.waitFor("logs/" + H + "/P3/core/core.log", "License check failed", 60000);
	}

	@Test
	void restartFailsWhileTheKilledProcessIsStillEnding() throws Exception {
		standIn(H, "P4", "-Dslow=true");
		// The slow variant's shutdown hook sleeps 20 s, so the killed JVM is still alive when
		// restart checks, and restart must throw.
		assertThrows(PathwayRunTimeException.class, () -> ProcessCommand.restart(H, "P4"));
	}

	@Test
	void liveProcessIsFoundListedAndStoppedAloneOrByGroup() throws Exception {
		Process p1 = standIn(G, "P1");
		assertTrue(ProcessCommand.alivePCD(G, "P1"));
		// getPID must return the pid of the JVM whose jvmstat name matches G:P1.
		assertEquals(p1.pid(), ProcessCommand.getPID(G, "P1"));
		String list = out(ProcessCommand::displayPwyProcess);
		assertTrue(list.contains("com.fenriria.booster.Starter " + G + ":P1 pid : " + p1.pid()), list);
		// stop must end the JVM within 10 s, after which alivePCD is false and a second stop only
		// prints that G:P1 is already dead.
		ProcessCommand.stop(G, "P1");
		assertTrue(p1.waitFor(10, TimeUnit.SECONDS));
		assertFalse(ProcessCommand.alivePCD(G, "P1"));
		String again = out(() -> ProcessCommand.stop(G, "P1"));
		assertTrue(again.contains(G + ":P1 is already dead"), again);

		Process g1 = standIn(G, "P1"), g2 = standIn(G, "P2"), h3 = standIn(H, "P3");
		// stopg G must end P1 and P2 of G and leave P3 of H running.
		ProcessCommand.stopg(G);
		assertTrue(g1.waitFor(10, TimeUnit.SECONDS) && g2.waitFor(10, TimeUnit.SECONDS));
		assertTrue(h3.isAlive());
		h3.destroyForcibly().waitFor();

		// startg G launches real Starters for P1 and P2 only; no log folder appears for H's P3.
		ProcessCommand.startg(G);
		TestHome.waitFor("logs/" + G + "/P1/core/core.log", "License check failed", 60000);
		TestHome.waitFor("logs/" + G + "/P2/core/core.log", "License check failed", 60000);
		assertFalse(Files.exists(TestHome.home.resolve("logs/" + H + "/P3")));
	}

	@Test
	void killProcessServiceNameFindsTheProcessThroughThePsPipeline() throws Exception {
		// The argument is unique to this JVM, for example pid 123456 gives "sleep 723456", so the
		// ps match can hit only this child.
		String sleep = "sleep " + (700000 + ProcessHandle.current().pid() % 100000);
		Process p = new ProcessBuilder(sleep.split(" ")).start();
		started.add(p);
		new ProcessCommand().killProcessServiceName(sleep);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void spiStopPushesTheNewStateToExplorers() throws Exception {
		TestHome.Events events = new TestHome.Events();
		Receiver explorer = TestHome.subscribe(new IDETopicEvent("requestServerViewDataEvent"), events);
		try {
			TestHome.waitSubscribers(1);
			Process p3 = standIn(H, "P3");
			Pathway.getSPI().stop(H, "P3");
			assertTrue(p3.waitFor(10, TimeUnit.SECONDS));
			ProcessModel model = null;
			// Polls up to 10 s per event and stops once a ServerViewModel lists P3. Within one
			// event, the last P3 entry wins.
			for (IDETopicEvent event; model == null && (event = events.events.poll(10, TimeUnit.SECONDS)) != null;) {
				if (event.getSubscribe() instanceof ServerViewModel) {
					for (ProcessModel m : ((ServerViewModel) event.getSubscribe()).allProcess) {
						model = m.pcd.equals("P3") ? m : model;
					}
				}
			}
			assertNotNull(model, "no event for P3");
			assertFalse(model.running);
			// A stopped process is reported with running false and pid -1.
			assertEquals(-1, model.pid);
		} finally {
			explorer.disConnect();
		}
	}

	@Test
	void mainPrintsTheProcessListAndWhetherSmonRuns() throws Exception {
		// This waiting JVM has PCD SMON and no group, so main finds an SMON running.
		Process smon = standIn(null, "SMON");
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// The child gets the same JVM options as TestHome.JVM_OPENS, split on spaces, and this
		// test's classpath.
		builder.command().addAll(Arrays.asList(TestHome.JVM_OPENS.split(" ")));
		builder.command().addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ProcessCommand.class.getName()));
		// The project's "stubs" folder is put first on PATH, so commands that main runs are looked
		// up there before the system ones.
		builder.environment().put("PATH", TestHome.PROJECT.resolve("stubs") + ":" + System.getenv("PATH"));
		Path outFile = TestHome.home.resolve("main.out");
		Process main = builder.directory(TestHome.home.toFile()).redirectErrorStream(true).redirectOutput(outFile.toFile()).start();
		started.add(main);
		assertTrue(main.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(outFile), Charset.defaultCharset());
		// The output must start with "Image Name" and contain a "java" row with the SMON JVM's
		// pid, and its last line must report that SMON runs on localhost.
		assertTrue(out.startsWith("Image Name") && out.matches("(?s).*\njava +" + smon.pid() + " .*"), out);
		assertTrue(out.endsWith("localhost is smon running\n"), out);
	}
}
