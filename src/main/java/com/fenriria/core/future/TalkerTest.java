/*
 * Runs five Task callables, each wrapped in a FutureTalker, on a fixed pool of five threads and
 * then shuts the pool down. startTask submits a talker and then blocks for its result before
 * returning, so the tasks run one after another even though the pool has five threads. Each Task
 * sleeps 2000 ms, within the 3000 ms wait, so each normally prints 2000. A timeout cancels the
 * talker and a rejected submission is passed back to it through rejected.
 */
package com.fenriria.core.future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TalkerTest implements IFutureListener<Integer> {
	ThreadPoolExecutor threadPool;

	public static void main(String[] args) {
		new TalkerTest().start();
	}

	public void start() {
		int timeout = 2000;
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
		startTask("1111", timeout);
		startTask("2222", timeout);
		startTask("3333", timeout);
		startTask("4444", timeout);
		startTask("5555", timeout);

		System.out.println("All tasks created. Shutting Down.");
		FutureTalker.shutdownNow(threadPool);
	}

	/**
	 * Returns the Task's Integer result, or null when the wait is interrupted, the task fails, it
	 * times out or the pool rejects it.
	 */
	protected Object startTask(String name, int timeout) {
		Object ret = null;
		FutureTalker<Integer> futureTalker = null;
		futureTalker = new FutureTalker<Integer>(new Task(name, timeout));

		try {
			threadPool.execute(futureTalker);

			try {
				// The caller blocks here for up to 3000 ms, so the next startTask call cannot
				// begin until this task ends or times out.
				ret = futureTalker.get(3000, TimeUnit.MILLISECONDS);
				System.out.println(ret);
			} catch(InterruptedException ie) {
			} catch(ExecutionException e) {
			} catch(TimeoutException te) {
				// cancel(true) asks for the running worker to be interrupted, so a Task still
				// sleeping is stopped rather than left holding a pool thread.
				futureTalker.cancel(true);
				// The cast holds because every talker created here wraps a Task.
				System.err.println("Task " + ((Task) futureTalker.getCallable()).getName() + " TimeoutE6xception");
			}

		} catch(RejectedExecutionException rex) {
			futureTalker.rejected(rex);
			return ret;
		}
		return ret;
	}

	@Override
	public void futureResult(Integer result, FutureTalker<Integer> talker) {
		// Each callback casts getCallable() to Task, so it only works for talkers that wrap the
		// package's Task.
		Task task = (Task) talker.getCallable();
		System.out.println("Task " + task.getName() + " returned " + result);
	}

	@Override
	public void futureCancelled(CancellationException t, FutureTalker<Integer> talker) {
		Task task = (Task) talker.getCallable();
		System.out.println("Task " + task.getName() + " was cancelled. " + t.getClass().getName() + "  Message:" + t.getMessage());
	}

	@Override
	public void futureError(Throwable t, FutureTalker<Integer> talker) {
		Task task = (Task) talker.getCallable();
		System.out.println("Task " + task.getName() + " stopped due to error. " + t.getClass().getName() + "  Message:" + t.getMessage());
	}
}
