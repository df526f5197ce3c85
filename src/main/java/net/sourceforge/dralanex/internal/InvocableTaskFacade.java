package net.sourceforge.dralanex.internal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;

/**
 * A facade for a {@link java.util.concurrent.Callable} task implementation, encapsulating
 * details of how it houses a task such as how it provides
 * progress, a context, and lifecycle event handlers.
 *
 */
public interface InvocableTaskFacade<V> {
  /**
   * Can its execution context be read?
   */
  boolean isExecutionContextReadable();
  
  /**
   * Can its execution context be written?
   */
  boolean isExecutionContextWritable();

  /**
   * Can its progress report be read?
   */
  boolean isProgressReadable();
  
  /**
   * Should the task run in a daemon thread?
   */
  boolean isDaemon();
  /**
   * True if the task counts as internal. InternalTaskExecutor rejects every task for which this is
   * false, with RejectedExecutionException. The check runs per instance, so it may depend on the
   * task object and not only on its class.
   */
  boolean isInternalTask();

  /**
   * Get the execution context for this task, if any is available.
   * @return the task's context
   */
  ExecutionContext getContext();

  /**
   * Set the execution context for this task.
   * @param context the context
   */
  void setContext(ExecutionContext context);

  
  /**
   * Init the task.
   * @throws RejectedExecutionException if the task rejects the execution
   */
  void init() throws RejectedExecutionException;
  
  /**
   * Perform specific actions that should occur before calling the task implementation.
   * @throws ExecutionException if a checked exception occurs
   * @throws InterruptedException if the task's callback throws an InterruptedException
   */
  void beforeCall() throws ExecutionException, InterruptedException;

  /**
   * Perform specific actions that should occur after calling the task implementation.
   * @throws ExecutionException if a checked exception occurs
   * @throws InterruptedException if the task's callback throws an InterruptedException
   */
  void afterCall() throws ExecutionException, InterruptedException;

  /**
   * Handle a cancellation request.
   * @param mayInterruptIfRunning true if the task's thread may be interrupted
   */
  void onCancel(boolean mayInterruptIfRunning);
  
  /**
   * Alerts the task that it has been paused or unpaused;
   * it is the task implementation that is responsible for actually pausing.
   */
  void onPauseStateChanged();

  /**
   * Returns the current execution progress.
   * @return the current execution progress
   * @see #isProgressReadable()
   */
  ProgressState getProgress();
  
  /**
   * Invoke the task.
   * @return the return value provided by the task
   * @throws Exception if the task throws any exception
   */
  V call() throws Exception;
}
