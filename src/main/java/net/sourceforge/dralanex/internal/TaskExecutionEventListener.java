/*
 * Callback contract that receives a task's ExecutionState at each lifecycle point: creation,
 * start, completion, cancellation request and pause or unpause request. It also accepts
 * registration and removal of TaskListeners.
 */
package net.sourceforge.dralanex.internal;

import net.sourceforge.dralanex.TaskListener;

public interface TaskExecutionEventListener<V> {
	
	/**
	 * No-op implementation typed for Object tasks. Every method has an empty body, so it can be
	 * passed wherever a listener is required and all events are to be ignored.
	 */
	public static final TaskExecutionEventListener<Object> NULL_LISTENER = new TaskExecutionEventListener<Object>() {
		public void taskCreated(ExecutionState<Object> executionState) {}
		public void taskCancellationRequested(ExecutionState<Object> executionState, boolean interrupted) {}
		public void taskCompleted(ExecutionState<Object> executionState) {}
		public void taskStarted(ExecutionState<Object> executionState) {}
		public void addTaskListener(TaskListener<? super Object> listener, boolean notifyImmediately) {}
		public void removeTaskListener(TaskListener<? super Object> listener) {}
		public void taskPauseRequested(ExecutionState<Object> executionState) {}
		public void taskUnpauseRequested(ExecutionState<Object> executionState) {}
	};

	public void taskCreated(ExecutionState<V> executionState);
	public void taskStarted(ExecutionState<V> executionState);
	public void taskCompleted(ExecutionState<V> executionState);
	
	public void taskCancellationRequested(ExecutionState<V> executionState, boolean interrupted);
	
	public void taskPauseRequested(ExecutionState<V> executionState);
	public void taskUnpauseRequested(ExecutionState<V> executionState);

	public void addTaskListener(TaskListener<? super V> listener, boolean notifyImmediately);
	public void removeTaskListener(TaskListener<? super V> listener);
}
