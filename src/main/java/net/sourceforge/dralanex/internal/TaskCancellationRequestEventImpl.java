/*
 * A task event that also carries the boolean given with a cancellation request. isInterrupted
 * reports that boolean unchanged.
 */
package net.sourceforge.dralanex.internal;

import net.sourceforge.dralanex.TaskCancellationRequestEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;

public class TaskCancellationRequestEventImpl<V> extends TaskEventImpl<V> implements TaskCancellationRequestEvent<V> {
	
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private boolean interrupted;
	
	public TaskCancellationRequestEventImpl(TaskExecutor executor, ExecutionState<V> executionState, TaskFuture<V> future, boolean interrupted) {
		super(executor, executionState, future);
		this.interrupted = interrupted;
	}

	public boolean isInterrupted() { return interrupted; }
}
