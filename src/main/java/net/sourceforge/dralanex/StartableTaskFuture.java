package net.sourceforge.dralanex;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A TaskFuture that has not yet been started.
 */
public interface StartableTaskFuture<V> extends TaskFuture<V> {
    /**
     * Declares the same exceptions as Future.get, plus RuntimeException and Error.
     */
    public TaskFuture<V> start() throws ExecutionException, CancellationException, InterruptedException, RuntimeException, Error;
}
