/*
 * Callback contract for reporting how a task wrapped in a FutureTalker ended: with a result, by
 * cancellation, or by an error.
 */
package com.fenriria.core.future;

import java.util.concurrent.CancellationException;

public interface IFutureListener<T> {
	public void futureResult(T result, FutureTalker<T> talker);

	public void futureCancelled(CancellationException cex, FutureTalker<T> talker);

	public void futureError(Throwable t, FutureTalker<T> talker);
}
