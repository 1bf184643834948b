package com.fenriria.sdk.utils;

import org.springframework.util.StopWatch;

/**
 * Times named tasks one after another through Spring's StopWatch.
 */
public class PathwayStopWatch {

	private final StopWatch stopWatch;

	public PathwayStopWatch(String id) {
		stopWatch = new StopWatch(id);
	}

	public void start(String taskName) {
		stopWatch.start(taskName);
	}

	/**
	 * Stops the running task; the text is not used.
	 */
	public void stop(String text) {
		stopWatch.stop();
	}

	public String prettyPrint() {
		return stopWatch.prettyPrint();
	}
}
