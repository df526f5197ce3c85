/*
 * Event carrying the executor, the task's future and its execution state, all fixed at
 * construction since there are no setters. The first two are public, while getExecutionState is
 * package-private so only this package reaches the internal state.
 */
package net.sourceforge.dralanex.internal;

import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;

public class TaskEventImpl<V> implements TaskEvent<V> {
	
	private ExecutionState<V> executionState;
	
	private TaskExecutor executor;
	private TaskFuture<V> future;
	
	public TaskEventImpl(TaskExecutor executor, ExecutionState<V> executionState, TaskFuture<V> future) {
		this.executor = executor;
		this.executionState = executionState;
		this.future = future;
	}

	public TaskExecutor getExecutor() { return executor; }
	public TaskFuture<V> getFuture() { return future; }

	/**
	 * Package-private on purpose: listeners outside this package see only the executor and the
	 * future.
	 */
	ExecutionState<V> getExecutionState() { return executionState; }
}
