package com.fenriria.sdk.concurrent;

import java.util.List;
import java.util.concurrent.Executors;

import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Task executor that grows with the load: a task never waits for another to end, since callers
 * hand it loops and blocking waits that hold their thread. Idle threads end after 60 seconds.
 */
public class ThreadPoolExecutor implements TaskExecutor {

	private final java.util.concurrent.ThreadPoolExecutor pool;

	public ThreadPoolExecutor(String name, boolean daemon) {
		CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(name + " -");
		threadFactory.setDaemon(daemon);
		pool = (java.util.concurrent.ThreadPoolExecutor) Executors.newCachedThreadPool(threadFactory);
	}

	@Override
	public void execute(Runnable task) {
		pool.execute(task);
	}

	/**
	 * Interrupts the running tasks and returns those that never started.
	 */
	public List<Runnable> shutdownNow() {
		return pool.shutdownNow();
	}
}
