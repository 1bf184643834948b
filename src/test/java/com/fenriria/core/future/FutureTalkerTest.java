/*
 * Runs FutureTalker tasks on a pool of one thread with a one-slot queue. Each listener call is
 * recorded as a "name: outcome" line in heard and read back one at a time with next(). The first
 * test covers a result, a thrown error, and a get that times out before cancel(true). The second
 * fills the thread and the queue so a third task is rejected, then shuts the pool down with one
 * task running and one queued.
 */
package com.fenriria.core.future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How a talker's end reaches its listener: result, error, cancellation after a timed-out get,
 * rejection by the pool and a pool shut down with talkers still queued.
 */
class FutureTalkerTest {

	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	/**
	 * One thread plus one queued slot: a third task offered while both are taken is rejected.
	 */
	final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));

	@AfterEach
	void stopPool() {
		// Interrupts any task still in its 60-second sleep so it does not hold the thread after
		// the test.
		pool.shutdownNow();
	}

	/** A talker whose listener reports "name: outcome", name marking that it came with this talker. */
	FutureTalker<String> talker(String name, Callable<String> callable) {
		FutureTalker<String> talker = new FutureTalker<String>(callable);
		talker.addListener(new IFutureListener<String>() {
			public void futureResult(String result, FutureTalker<String> t) {
				heard.add(name(t) + ": result " + result);
			}

			public void futureCancelled(CancellationException cex, FutureTalker<String> t) {
				heard.add(name(t) + ": cancelled");
			}

			public void futureError(Throwable error, FutureTalker<String> t) {
				heard.add(name(t) + ": error " + error.getClass().getSimpleName() + " " + error.getMessage());
			}

			String name(FutureTalker<String> t) {
				// Reports "?" if the listener is handed another talker or callable than the one it
				// was added with, so each expected string also checks that pairing.
				return t == talker && t.getCallable() == callable ? name : "?";
			}
		});
		return talker;
	}

	String next() throws InterruptedException {
		// Waits up to 5 seconds; "nothing" in place of null makes a missing event show in the
		// assertion message.
		String event = heard.poll(5, TimeUnit.SECONDS);
		return event == null ? "nothing" : event;
	}

	@Test
	void resultErrorAndTimeoutReachTheListener() throws Exception {
		pool.execute(talker("ok", () -> "done"));
		assertEquals("ok: result done", next());

		pool.execute(talker("broken", () -> {
			throw new IllegalStateException("broken");
		}));
		assertEquals("broken: error IllegalStateException broken", next());

		CountDownLatch interrupted = new CountDownLatch(1);
		FutureTalker<String> slow = talker("slow", () -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				interrupted.countDown();
				throw e;
			}
			return "late";
		});
		pool.execute(slow);
		assertThrows(TimeoutException.class, () -> slow.get(100, TimeUnit.MILLISECONDS));
		// The get timeout alone does not end the task; cancel(true) both reports cancellation and
		// interrupts the sleep, which the latch confirms.
		slow.cancel(true);
		assertEquals("slow: cancelled", next());
		assertTrue(interrupted.await(5, TimeUnit.SECONDS), "the timed-out task was not interrupted");
	}

	@Test
	void rejectionAndShutdownReachTheListener() throws Exception {
		CountDownLatch running = new CountDownLatch(1);
		pool.execute(talker("running", () -> {
			running.countDown();
			Thread.sleep(60000);
			return "late";
		}));
		// Waits until the first task holds the only thread, so the next one goes to the queue
		// rather than racing for the thread.
		assertTrue(running.await(5, TimeUnit.SECONDS));
		pool.execute(talker("queued", () -> "queued"));

		FutureTalker<String> refused = talker("refused", () -> "refused");
		RejectedExecutionException rex = assertThrows(RejectedExecutionException.class, () -> pool.execute(refused));
		// The pool's rejection does not reach the listener by itself; the caller hands the
		// exception on with rejected().
		refused.rejected(rex);
		assertEquals("refused: error RejectedExecutionException " + rex.getMessage(), next());

		// The queued talker is reported cancelled and the running one, interrupted in its sleep,
		// reports an error; sets compare them since the two may arrive in either order.
		FutureTalker.shutdownNow(pool);
		assertEquals(new TreeSet<String>(Arrays.asList("queued: cancelled", "running: error InterruptedException sleep interrupted")),
				new TreeSet<String>(Arrays.asList(next(), next())));
	}
}
