/*
 * Wraps another TaskFuture and forwards every operation to it except the two get methods, which
 * throw UnsupportedOperationException instead of blocking. Code holding this wrapper can watch,
 * cancel, pause and listen to a task but can never wait for or read its result through it.
 */
package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;

public class NonBlockingTaskFutureImpl<V> implements TaskFuture<V> {
	
	private TaskFuture<V> delegate;
	/**
	 * The cast is unchecked, so the caller must pass a future whose result type matches V.
	 */
	public NonBlockingTaskFutureImpl(TaskFuture<?> delegate) {
		this.delegate = (TaskFuture<V>)delegate;
	}
	
	public ProgressState progress() { return delegate.progress(); }

	public Callable<V> task() { return delegate.task(); }
	public String taskName() { return delegate.taskName(); }
	public Thread thread() { return delegate.thread(); }

	public boolean cancel(boolean mayInterruptIfRunning) { return delegate.cancel(mayInterruptIfRunning); }

	/**
	 * Throws unconditionally, even when the delegate is already done, so no result is readable
	 * through this wrapper.
	 */
	public V get() throws InterruptedException, ExecutionException {
		throw new UnsupportedOperationException("calls to TaskFuture.get() prohibited within this context");
	}
	
	/**
	 * The timed form is refused the same way; neither the timeout nor the unit is looked at.
	 */
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		throw new UnsupportedOperationException("calls to TaskFuture.get(long, TimeUnit) prohibited within this context");
	}

	public boolean isCancelled() { return delegate.isCancelled(); }
	public boolean isDone() { return delegate.isDone(); }
	
	public void addListener(TaskListener<? super V> listener) { delegate.addListener(listener); }
	public void addListener(TaskListener<? super V> listener, boolean notifyImmediately) { delegate.addListener(listener, notifyImmediately); }
	public void removeListener(TaskListener<? super V> listener) { delegate.removeListener(listener); }
	
	public long age() { return delegate.age(); }
	public long millisecondsSinceCompleted() { return delegate.millisecondsSinceCompleted(); }
	
	public boolean isPauseRequested() { return delegate.isPauseRequested(); }
	public boolean isPaused() { return delegate.isPaused(); }
	public boolean pause() { return delegate.pause(); }
	public boolean unpause() { return delegate.unpause(); }

}
