package com.fenriria.booster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenriria.TestHome;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The README's starts, each in a child JVM: the licence check ends every one of them.
 */
class StarterTest {

	@Test
	void smonEngineListensThenMeetsTheLicenceCheck() throws Exception {
		TestHome.create("StarterTest");
		int enginePort = TestHome.freePort();
		TestHome.pathway(enginePort, "");

		Process smon = TestHome.java("smon.out", Collections.singletonList("-DPCD=SMON"), "com.fenriria.booster.Starter");
		assertTrue(smon.waitFor(60, TimeUnit.SECONDS), "SMON did not end");
		assertEquals(0, smon.exitValue());

		String core = TestHome.waitFor("logs/SMON/core/core.log", "License check failed", 1000);
		assertTrue(core.contains("GCD(=Group Code) : n/a,\tPCD(=Process Code) : SMON"), core);
		assertTrue(core.contains("SMON Process Ready (LISTEN: " + enginePort + ")"), core);
		assertTrue(core.indexOf("Process Ready") < core.indexOf("License check failed"), core);
	}
}
