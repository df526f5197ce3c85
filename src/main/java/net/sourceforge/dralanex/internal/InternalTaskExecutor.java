package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sourceforge.dralanex.TaskFuture;

/**
 * Executes task implementations (i.e., implementations of {@link Callable})
 * <em>internally</em> to DRALANEX. Only tasks that are internal tasks
 * (annotated with @InternalTask) are accepted; for all other tasks a
 * {@link RejectedExecutionException} is thrown.
 */
class InternalTaskExecutor {
  /**
   * Atomic counter for the purpose of generating thread (e.g., task) numbers.
   */
  private static AtomicInteger nextThreadId = new AtomicInteger((int)System.currentTimeMillis());

  /**
   * Executes an internal implementation of a task synchronously.
   * If the provided task implementation is not an internal task,
   * then {@link RejectedExecutionException} will be thrown. 
   * @param callable an implementation of a task, presumably declared as internal
   * @param name a name for the task, used as the thread name; if null,
   *             a name based on the task's class name will be formulated
   * @param <V> the task's return value
   * @return the task's execution result
   * @throws RejectedExecutionException if the specified task implementation is not declared as an internal task
   */
  public static <V> V execute(Callable<V> callable, String name) throws RejectedExecutionException, ExecutionException, InterruptedException {
    // Runs in the caller's thread. Checked exceptions from the task arrive wrapped in
    // ExecutionException.
    ExecutionState<V> execution = newExecutionState(callable, name);
    return execution.execute();
  }

  /**
   * Begins an internal implementation of a task asynchronously,
   * returning a future for it.
   * If the provided task implementation is not an internal task,
   * then {@link RejectedExecutionException} will be thrown. 
   * @param callable an implementation of a task, presumably declared as internal
   * @param name a name for the task, used as the thread name; if null,
   *             a name based on the task's class name will be formulated
   * @param <V> the task's return value
   * @return the task's future
   * @throws RejectedExecutionException if the specified task implementation is not declared as an internal task
   */
  public static <V> TaskFuture<V> start(Callable<V> callable, String name) throws RejectedExecutionException, InterruptedException {
    // Returns once the task's new thread has been started.
    ExecutionState<V> execution = newExecutionState(callable, name);
    return execution.start();
  }

  private static <V> ExecutionState<V> newExecutionState(Callable<V> callable, String name) throws RejectedExecutionException {
    // There is no handler, so the state uses the no-op listener. The id only feeds the default
    // name.
    ExecutionState<V> execution = new ExecutionState<V>(popNextThreadId(), name, callable, null);
    // The check follows construction, but nothing has been prepared yet. A rejected task is
    // therefore never initialized or run.
    if (!execution.isInternalTask())
      throw new RejectedExecutionException(callable.getClass().getName() + " must be annotated with @InternalTask");
    return execution;
  }
    

  /**
   * Returns the integer identifier of the next thread (e.g.,
   * task) and advances the counter.
   * @return the next thread id
   */
  private static int popNextThreadId() {
    // Each caller gets a distinct number without locking until the int wraps from
    // Integer.MAX_VALUE to Integer.MIN_VALUE. The seed keeps only the low 32 bits of the clock, so
    // the first number may be negative.
    return nextThreadId.getAndIncrement();
  }
}
