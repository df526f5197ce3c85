/*
 * Public handle on one task's ExecutionState. Every method forwards to that state, so the future
 * holds nothing of its own, and two futures over the same state behave identically. start lets the
 * holder launch a prepared task. The one-argument addListener fixes notifyImmediately to false.
 */
package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;

class TaskFutureImpl<V> implements StartableTaskFuture<V>, TaskFuture<V> {

	private ExecutionState<V> executionState;
	
	public TaskFutureImpl(ExecutionState<V> executionState) {
		this.executionState = executionState;
	}
	
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		// Shows only the task name; for example, a task named fetch prints as TaskFuture{fetch}.
		buf.append("TaskFuture{").append(executionState.getTaskName()).append("}");
		
		return buf.toString();
	}
	
	public ProgressState progress() { return executionState.getProgress(); }

	public Callable<V> task() { return executionState.getTask(); }
	public String taskName() { return executionState.getTaskName(); }
	public Thread thread() { return executionState.getThread(); }

	/**
	 * Returns whatever future the execution state hands back rather than this, and lets its
	 * checked and unchecked exceptions propagate.
	 */
	public TaskFuture<V> start() throws CancellationException, ExecutionException, InterruptedException, RuntimeException, Error {
		return executionState.startFromPreparedOrGetFuture();
	}
	
	public boolean cancel(boolean mayInterruptIfRunning) { return executionState.cancel(mayInterruptIfRunning); }

	/**
	 * The blocking, timeout and exception behaviour are entirely those of
	 * ExecutionState.getResult.
	 */
	public V get() throws InterruptedException, ExecutionException {
		return executionState.getResult();
	}
	
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return executionState.getResult(timeout, unit);		
	}

	public boolean isCancelled() { return executionState.isCancelled(); }
	
	public boolean isDone() { return executionState.isDone(); }
	
	/**
	 * Equivalent to the two-argument form with notifyImmediately set to false.
	 */
	public void addListener(TaskListener<? super V> listener) { executionState.addListener(listener, false); }
	public void addListener(TaskListener<? super V> listener, boolean notifyImmediately) { executionState.addListener(listener, notifyImmediately); }
	public void removeListener(TaskListener<? super V> listener) { executionState.removeListener(listener); }
	
	public long age() { return executionState.getAge(); }
	public long millisecondsSinceCompleted() { return executionState.getMillisecondsSinceCompleted(); }
	
	public boolean isPauseRequested() { return executionState.isPauseRequested(); }
	/**
	 * The method names differ from the state's: isPaused maps to isTaskPaused, and pause and
	 * unpause map to pauseTask and unpauseTask.
	 */
	public boolean isPaused() { return executionState.isTaskPaused(); }
	public boolean pause() { return executionState.pauseTask(); }
	public boolean unpause() { return executionState.unpauseTask(); }
	

}
