/*
 * Boots process T1 with a settings file that turns on monitoring and checks where its output goes.
 * Periodic samples go to T1's mon.log, and text passed to notifyMonitor goes to its core.log.
 */
package com.fenriria.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;
import com.fenriria.booster.Pathway;

import org.junit.jupiter.api.Test;

/** A process with env.monitoring=true in its own settings file. */
class SystemMonitorTest {

	@Test
	void samplesGoToTheMonLogAndNotifyToTheCoreLog() throws Exception {
		TestHome.create("SystemMonitorTest");
		TestHome.pathway(TestHome.freePort(), "");
		// The settings file is named after the process code passed to boot, so only T1 picks up
		// monitoring with an interval of 1.
		TestHome.write("config/T1.setting.properties", "env.monitoring=true\nenv.monitoring.interval=1\n");
		TestHome.boot("n/a", "T1");

		// Each sample line starts with the process code, two spaces and this JVM's own pid,
		// because T1 runs in the test JVM.
		String mon = TestHome.waitFor("logs/T1/mon/mon.log", "T1  PID: " + ProcessHandle.current().pid() + "  CpuUsage: ", 5000);
		// The (?s) flag lets .* cross line breaks, so the heap figure "used/total" may appear
		// anywhere in the text read so far.
		assertTrue(mon.matches("(?s).*MemoryUsed\\(Heap\\): \\d+/\\d+.*"), mon);
		Pathway.getSPI().notifyMonitor("text for the core log");
		TestHome.waitFor("logs/T1/core/core.log", "text for the core log", 5000);
	}
}
