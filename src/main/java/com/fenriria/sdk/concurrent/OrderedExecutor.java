package com.fenriria.sdk.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Runs its tasks one at a time, in the order they were given, on one daemon thread.
 */
public class OrderedExecutor implements Executor {

	private final ExecutorService executor;

	public OrderedExecutor(String name) {
		CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(name + " OrderedExecutor -");
		threadFactory.setDaemon(true);
		executor = Executors.newSingleThreadExecutor(threadFactory);
	}

	@Override
	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Tasks already given still run; new ones are rejected.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
