/*
 * Callable that checks for interruption, sleeps for timeout milliseconds and then returns the
 * timeout as its result; for example, a timeout of 2000 gives 2000.
 */
package com.fenriria.core.future;

import java.util.concurrent.Callable;

class Task implements Callable<Integer> {
	String name;
	int timeout;

	Task(String name, int timeout) {
		this.name = name;
		this.timeout = timeout;
	}

	String getName() {
		return name == null ? "" : name;
	}

	public Integer call() throws Exception {
		FutureTalker.ifInterruptedStop();
		for(int i = 0; i < 1; i++) {
			FutureTalker.ifInterruptedStop();
			Thread.sleep(timeout);
		}
		return new Integer(timeout);
	}
}
