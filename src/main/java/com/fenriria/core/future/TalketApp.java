/*
 * Starts one FutureTalker, with this app as its listener, around an inner Task that sleeps 5000 ms
 * and returns its name. The pool has ten core and ten maximum threads and a queue that holds one
 * task. Of the three callbacks, only the error callback prints anything.
 */
package com.fenriria.core.future;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TalketApp implements IFutureListener<String> {
	/**
	 * This inner Task returns its name as a String, unlike the package-level Task, which returns
	 * its timeout as an Integer.
	 */
	class Task implements Callable<String> {
		String name;
		int timeout;

		Task(String name, int timeout) {
			this.name = name;
			this.timeout = timeout;
		}

		String getName() {
			return name == null ? "" : name;
		}

		public String call() throws Exception {

			Thread.currentThread();
			Thread.sleep(timeout);

			FutureTalker.ifInterruptedStop();
			return name;
		}
	}
	/**
	 * The first ten concurrent tasks each get their own thread and an eleventh waits in the
	 * one-slot queue. A twelfth running at the same time makes execute throw
	 * RejectedExecutionException, because the pool cannot grow past ten threads.
	 */
	ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, 10, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));

	protected FutureTalker startTask() {

		FutureTalker<String> futureTalker = null;
		futureTalker = new FutureTalker<String>(new Task("111", 5000));
		// Registering this app as a listener is how the futureResult, futureCancelled and
		// futureError callbacks get called for this talker.
		futureTalker.addListener(this);

		try {
			threadPool.execute(futureTalker);
		} catch(RejectedExecutionException rex) {
			// The talker is told it was rejected and is still returned, so the caller always gets
			// a handle back.
			futureTalker.rejected(rex);
			return futureTalker;
		}
		return futureTalker;
	}

	public void shutdown() {
		FutureTalker.shutdownNow(threadPool);
	}

	public static void main(String[] args) {
		TalketApp app = new TalketApp();
		app.startTask();
	}

	@Override
	public void futureResult(String result, FutureTalker<String> talker) {

	}

	@Override
	public void futureCancelled(CancellationException cex, FutureTalker<String> talker) {

	}

	@Override
	public void futureError(Throwable t, FutureTalker<String> talker) {

		System.out.println("Task talker.get() stopped due to error. " + t.getClass().getName() + "  Message:" + t.getMessage());
	}
}
