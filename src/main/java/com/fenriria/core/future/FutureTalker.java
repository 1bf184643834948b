package com.fenriria.core.future;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A FutureTask that tells its listeners how the callable ended: its result, its cancellation or
 * its error. A task the executor refused is reported through rejected().
 */
public class FutureTalker<T> extends FutureTask<T> {

	private final Callable<T> callable;
	private final List<IFutureListener<T>> listeners = new CopyOnWriteArrayList<IFutureListener<T>>();

	public FutureTalker(Callable<T> callable) {
		super(callable);
		this.callable = callable;
	}

	public Callable<T> getCallable() {
		return callable;
	}

	public void addListener(IFutureListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * Called once the task has ended in any way.
	 */
	@Override
	protected void done() {
		try {
			T result = get();
			for (IFutureListener<T> listener : listeners) {
				listener.futureResult(result, this);
			}
		} catch (CancellationException cex) {
			for (IFutureListener<T> listener : listeners) {
				listener.futureCancelled(cex, this);
			}
		} catch (ExecutionException e) {
			for (IFutureListener<T> listener : listeners) {
				listener.futureError(e.getCause(), this);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reports the executor's refusal to the listeners as an error.
	 */
	public void rejected(RejectedExecutionException rex) {
		for (IFutureListener<T> listener : listeners) {
			listener.futureError(rex, this);
		}
	}

	/**
	 * For use inside a callable: ends it with InterruptedException once its thread is interrupted.
	 */
	public static void ifInterruptedStop() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("interrupted");
		}
	}

	/**
	 * Stops the pool: running tasks are interrupted and the talkers still queued are cancelled, so
	 * their listeners hear of it.
	 */
	public static void shutdownNow(ThreadPoolExecutor threadPool) {
		for (Runnable task : threadPool.shutdownNow()) {
			if (task instanceof FutureTalker) {
				((FutureTalker<?>) task).cancel(false);
			}
		}
	}
}
