/*
 * Runs FileTailWatcher's main in a child JVM inside a fresh test home and checks that a line
 * appended to log/MyWay/dump/a.log shows up in its output.
 */
package com.fenriria.sdk.utils;

import com.fenriria.TestHome;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class FileTailWatcherTest {

	@Test
	void mainPrintsTheLinesAppendedToALogInTheFolder() throws Exception {
		TestHome.create("FileTailWatcherTest");
		TestHome.write("log/MyWay/dump/a.log", "old line\n");
		Process watcher = TestHome.java("watcher.out", Collections.<String>emptyList(), FileTailWatcher.class.getName());
		try {
			// "Creating tailer" shows the watcher found the file; the 1.5 s pause lets the tailer
			// reach the end of the file before the append.
			TestHome.waitFor("watcher.out", "Creating tailer", 10000);
			Thread.sleep(1500);
			TestHome.append("log/MyWay/dump/a.log", "new line");
			TestHome.waitFor("watcher.out", "new line", 5000);
		} finally {
			// The watcher does not end by itself, so it is killed even when an assertion fails.
			watcher.destroyForcibly();
		}
	}
}
