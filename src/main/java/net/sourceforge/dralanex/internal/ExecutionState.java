package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;

/**
 * Represents the complete execution state of a task.
 * It is the implementation of the task's behaviour. In particular:
 *
 * <ul>
 *   <li>it manages the lifetime of the actual task;
 *
 *   <li>it keeps track of execution state such as whether
 *       the task is executing or is done, and what its result is if done;
 *
 *   <li>it handles task cancellation and pausing;
 *
 *   <li>it invokes event listeners when notifiable life-cycle events occur.
 * </ul>
 *
 * <p>Task execution is managed in two phases. For the first phase ({@link
 * #moveStateToPrepared(boolean)}), it checks the task state, accepting
 * the task for execution if it is not already prepared or executing. For the
 * second phase ({@link #moveStateToExecuting()} and {@link #invokeTask()})
 * it takes whatever steps are necessary to execute the actual task
 * and keeps track of the actual returned result as well as whether
 * the task is currently executing.
 *
 * <p>Tasks are accessed via {@link InvocableTaskFacade} and
 * {@link InvocableTaskTypeFacadeImpl}, and are exposed to the user via
 * {@link TaskFuture} and {@link ExecutionContext}.
 *
 */
public final class ExecutionState<V> {
  /**
   * Task name.
   */
  private String taskName;
  
  /**
   * Task implementation; never null.
   */
  private Callable<V> taskImpl;
  
  /**
   * Task event listener; never null.
   */
  private TaskExecutionEventListener<V> eventListener;
  
  /**
   * Task; never null.
   */
  private InvocableTaskFacade<V> task;
  
  @Deprecated
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  
  @Deprecated
  private Condition completionCondition = lock.writeLock().newCondition();

  /**
   * A mutex for synchronizing access to this state.
   * Some behaviours synchronize solely on this object, whereas
   * others synchronize both on this object and on the
   * {@link #pauseRequested} object.
   */
  private Object mutex = new Object();
  
  /**
   * The task's future associated with the current task execution;
   * initially null; guarded by {@link #mutex}
   */
  private TaskFutureImpl<V> future;
  
  /**
   * Current state of the task; initialized to {@link TaskState#INIT};
   * guarded by {@link #mutex}
   */
  private TaskState taskState = TaskState.INIT;
  
  /**
   * The time at which the present task execution started;
   * initialized to 0;
   * guarded by {@link #mutex}
   */
  private long startTimestamp = 0;
  
  /**
   * The time at which the present task execution stopped, completing normally or abnormally;
   * initialized to 0;
   * guarded by {@link #mutex}
   */
  private long stopTimestamp = 0;

  /**
   * True if the present task is going to execute in a separate thread,
   * false if it will execute in the caller's thread;
   * initialized to false;
   * guarded by {@link #mutex}
   */
  private boolean lastExecutionAsynchronous = false;

  /**
   * The result of the last completed task execution;
   * initially, null;
   * guarded by {@link #mutex}
   */
  private V lastExecutionResult = null;
  
  /**
   * The throwable that caused the execution to terminate abnormally,
   * or null if the execution has not completed abnormally
   * (for example, if it never executed or is still executing);
   * initially, null;
   * guarded by {@link #mutex}
   */
  private Throwable lastExecutionException = null;
  
  /**
   * True if a cancellation request has been made for the current execution,
   * false if not;
   * initially, false;
   * guarded by {@link #mutex}
   */
  private boolean cancellationRequested = false;

  /**
   * True if a pause request has been made for the current execution;
   * initially, false;
   * note: this has nothing to do with cancellation;
   * pause and unpause requests synchronize on this object.
   */
  private AtomicBoolean pauseRequested = new AtomicBoolean(false);
  
  /**
   * True if the task is currently paused in response to a pause request;
   * initially, false;
   * note: this has nothing to do with cancellation
   */
  private AtomicBoolean paused = new AtomicBoolean(false); // for visibility of state to provider
  
  /**
   * The thread in which the task runs, if it is running asynchronously;
   * null if the task is executed synchronously in the caller's thread.
   * Guarded by {@link #mutex}
   */
  private Thread thread = null;

  /**
   * Create a new instance to execute a task.
   * @param taskIdNum the instance number (e.g., to create a default name)
   * @param taskName the task's name; if null, a default name is created
   * @param taskImpl the task's functionality; never null
   * @param eventHandler if not null, invoke this class's methods when task lifecycle events occur
   * @throws RejectedExecutionException if the task cannot be accepted
   */
  @SuppressWarnings("unchecked")
  public ExecutionState(int taskIdNum, String taskName, Callable<V> taskImpl, TaskExecutionEventHandler<V> eventHandler) throws RejectedExecutionException {
    // taskImpl must not be null: its getClass call below would throw NullPointerException before
    // any state is set up.
    this.taskImpl = taskImpl;
    // A null handler is replaced by the shared NULL_LISTENER, so eventListener is never null and
    // the listener calls below need no null checks.
    if (eventHandler == null)
      this.eventListener = (TaskExecutionEventListener<V>)TaskExecutionEventListener.NULL_LISTENER;
    else
      this.eventListener = eventHandler.asListener();
    
    // The type facade is built from the runtime class of the implementation. The cast only
    // satisfies the generic signature.
    Class<V> taskType = (Class<V>)taskImpl.getClass();
    InvocableTaskTypeFacadeImpl<V> taskTypeFacade = new InvocableTaskTypeFacadeImpl<V>(taskType);
    this.task = new InvocableTaskFacadeImpl<V>(taskTypeFacade, taskImpl);
    
    // Default name example: a task of class Foo with id 7 is named "Foo-7". The daemon suffix is
    // appended when the task runs in a daemon thread.
    if (taskName == null)
      this.taskName = taskImpl.getClass().getSimpleName() + "-" + taskIdNum + (this.task.isDaemon() ? "(Deamon)" : "");
    else
      this.taskName = taskName;
  }
  
  /*****************************************************************************
   * EVENT: to execute task
   ****************************************************************************/

  /**
   * Execute the task synchronously.
   * @throws RejectedExecutionException if the task is already being executed
   * @throws ExecutionException if the task implementation throws any other exception
   * @throws CancellationException if the task implementation throws CancellationException
   * @throws InterruptedException if the task implementation throws InterruptedException
   * @throws RuntimeException if the task implementation throws any other run-time exception
   * @throws Error if the task implementation throws any other Error
   */
  public V execute() throws RejectedExecutionException, ExecutionException, CancellationException, InterruptedException, RuntimeException, Error {
    // Synchronous path: the state is prepared without a thread, marked executing, and the task is
    // then run in the caller's thread. Exceptions from invokeTask reach the caller directly.
    moveStateToPrepared(false);
    moveStateToExecuting();
    return invokeTask();
  }
  
  /**
   * Start the async execution of the task.
   * @throws RejectedExecutionException if the task is already being executed
   * @throws RuntimeException if the task implementation throws any other run-time exception
   * @throws Error if the task implementation throws any other Error
   */
  public TaskFuture<V> start() throws RejectedExecutionException, RuntimeException, Error {
    // Asynchronous path: moveStateToExecuting starts the prepared thread, which runs invokeTask.
    // The caller gets the future at once and never sees the task's exceptions here.
    moveStateToPrepared(true);
    return moveStateToExecuting();
  }
  
  /**
   * Prepare the execution of the task.
   * @throws RejectedExecutionException if the task is already being executed
   * @throws RuntimeException if the task implementation throws any other run-time exception
   * @throws Error if the task implementation throws any other Error
   */
  public StartableTaskFuture<V> prepare(boolean asynchronousExecution) throws RejectedExecutionException, RuntimeException, Error {
    // This is only the first phase. The state stays PREPARED until startFromPreparedOrGetFuture
    // moves it on.
    return moveStateToPrepared(asynchronousExecution);
  }
  
  /**
   * Start a pre-prepared task execution;
   * or return the existing future (if not prepared)
   * @return the TaskFuture for the started task
   * @throws ExecutionException if the task implementation throws ExecutionException
   * @throws CancellationException if the task implementation throws CancellationException
   * @throws InterruptedException if the task implementation throws InterruptedException
   * @throws RuntimeException if the task implementation throws any other run-time exception
   * @throws Error if the task implementation throws any other Error
   */
  public TaskFuture<V> startFromPreparedOrGetFuture() throws ExecutionException, CancellationException, InterruptedException, RuntimeException, Error {
    TaskFuture<V> theFuture;
    boolean asynchronousExecution;
    
    // The PREPARED check and the move to EXECUTING happen under one lock, so two concurrent
    // starters cannot both run the task. The later one gets the existing future.
    synchronized(mutex) {
      if (taskState != TaskState.PREPARED) // state might have changed during asynchronous execution of API method
        return this.future;
      theFuture = moveStateToExecuting();
      asynchronousExecution = lastExecutionAsynchronous;
    }
    
    // The task runs outside the mutex. Otherwise every state query, cancel and getResult would
    // block for the whole run of a synchronous task.
    if (!asynchronousExecution)
      invokeTask();
    
    return theFuture;
  }
  
  /**
   * This is also called on another instance from moveStateToPrepared. It then takes that
   * instance's mutex while this one's is held.
   */
  private TaskState getTaskState() {
    synchronized(mutex) {
      return taskState;
    }
  }
  
  /**
   * Prepare the task for execution.
   * Check that it is not already prepared or executing; throw an exception if it is.
   * Create and return the {@link TaskFutureImpl} associated with this execution,
   * and initialize the task.
   * 
   * @param asynchronousExecution true if the task will be executed in a different thread, false if in the caller's thread
   * @return the task's future
   * @throws RejectedExecutionException if the task is already being executed
   * @throws RuntimeException if the task's init method throws a run-time exception
   * @throws Error if the task's init method throws an Error
   */
  private StartableTaskFuture<V> moveStateToPrepared(boolean asynchronousExecution) throws RejectedExecutionException, RuntimeException, Error {
    StartableTaskFuture<V> theFuture;
    synchronized(mutex) {
      // Only INIT and DONE may be prepared. A DONE state is reused for a new run, and all per-run
      // fields are reset below.
      switch (taskState) {
      case INIT:
      case DONE: // previously executed
        // check if there is already a task executing with the same context
        if (task.isExecutionContextReadable()) {
          ExecutionContext otherContext = task.getContext();
          if (otherContext != null) {
            ExecutionState<V> otherState = ((ExecutionContextImpl)otherContext).getExecutionState();
            if (otherState != null) {
              TaskState otherTaskState = otherState.getTaskState();
              if (otherTaskState.isAfter(TaskState.INIT) && otherTaskState.isBefore(TaskState.DONE))
                throw new RejectedExecutionException("Task is already being executed");
            }
          }
        }
      
        // set next state
        taskState = TaskState.PREPARED;
        // The previous run's outcome is cleared, so getResult and isCancelled never report it for
        // the new run.
        lastExecutionAsynchronous = asynchronousExecution;
        lastExecutionException = null;
        lastExecutionResult = null;
        cancellationRequested = false;
        pauseRequested.set(false);
        // Each run gets a new future. Futures from earlier runs still refer to this same state.
        future = new TaskFutureImpl<V>(this);
        theFuture = future;
        if (asynchronousExecution) {
          // The thread is created but not started; moveStateToExecuting starts it. It carries the
          // task name, and setTaskName renames it until the task starts.
          thread = new Thread(new TaskRunnable(), taskName);
          thread.setDaemon(task.isDaemon());
        }
        else {
          // A null thread marks synchronous execution. It is read by getThread, by cancel (nothing
          // to interrupt) and by getResult's self-wait check.
          thread = null; // runs in the caller's thread
        }
        // Set the context's execution state back pointer.
        if (task.isExecutionContextWritable())
          task.setContext(new ExecutionContextImpl<V>(this));
        break;
    
      case PREPARED:
        throw new IllegalStateException(this.toString() + " already prepared");
        
      case EXECUTING:
        throw new IllegalStateException(this.toString() + " already executing");
        
      default:
        throw new UnsupportedOperationException("Unknown task state " + taskState);
      }
    } // synchronized
    
    // if the init method fails, the future and thread are discarded and the state is back in INIT,
    // so the task may be prepared again
    try {
      // init and taskCreated run after the mutex is released, so other threads are not blocked
      // while task or listener code runs.
      task.init();
      eventListener.taskCreated(this);
    }
    catch (Throwable t) {
      synchronized(mutex) {
        taskState = TaskState.INIT;
        future = null;
        thread = null;
        theFuture = null;
      }
      if (t instanceof RejectedExecutionException)
        throw (RejectedExecutionException)t;
      else if (t instanceof RuntimeException)
        throw (RuntimeException)t;
      else
        throw (Error)t;
    }
    return theFuture;
  }
  
  /**
   * Mark the task as executing.
   * Start the thread, if executing asynchronously.
   * Return the task's future.
   *
   * @return the task's future
   */
  private TaskFuture<V> moveStateToExecuting() {
    TaskFuture<V> theFuture;
    synchronized(mutex) {
      // This guards execute and start as well: a state that is not PREPARED is never moved to
      // EXECUTING.
      if (taskState != TaskState.PREPARED)
        throw new IllegalStateException(this.toString() + " must be prepared before executing");
    
      theFuture = future;
      taskState = TaskState.EXECUTING;
      // startTimestamp is written before the thread starts, so getAge never pairs EXECUTING with
      // the previous run's start time.
      startTimestamp = System.currentTimeMillis();
      
      // Thread.start comes after the state write, so the new thread sees EXECUTING and the current
      // future.
      if (lastExecutionAsynchronous)
        thread.start();
    }
    return theFuture;
  }
  
  /**
   * Invoke the task implementation's call method, and then
   * receive a result or an exception.
   * Before and after invoking the task implementation's methods
   * (beforeCall, call, and afterCall), invoke the event listener.
   * Update the internal state to reflect that the task is done.
   * @return the result of the task's call method
   * @throws ExecutionException if the task throws any other throwable
   * @throws RuntimeException if anything throws a runtime exception
   * @throws Error if anything throws any other error
   * @throws InterruptedException if the task throws an InterruptedException
   */
  private V invokeTask() throws ExecutionException, InterruptedException, RuntimeException, Error {
    // Exceptions from this listener are printed and swallowed, so a throwing listener cannot keep
    // the task from running.
    try {
      eventListener.taskStarted(this);
    }
    catch (Throwable t) {
      // ignore exceptions thrown
      t.printStackTrace();
    }
    
    V taskResult = null;
    Throwable exception = null;

    try {
      try {
        // Cancellation is checked before and after beforeCall. A cancel that arrives after the
        // second check reaches the task only through an interrupt or its own polling.
        synchronized(mutex) {
          // This exception goes through the catch and finally below like any other. The run still
          // ends DONE, isCancelled reports true, and afterCall still runs.
          if (cancellationRequested)
            throw new CancellationException("task cancelled before it started");
        }
        task.beforeCall();
        synchronized(mutex) {
          if (cancellationRequested)
            throw new CancellationException("task cancelled before it started");
        }
        taskResult = task.call();
        return taskResult;
      }
      finally {
        // afterCall runs even when beforeCall or call fails. An exception from afterCall replaces
        // the earlier exception or the return value.
        task.afterCall();
      }
    }
    catch (Throwable t) {
      // The throwable is recorded before rethrowing, so the finally block stores it for getResult
      // and the completion listener.
      exception = t; // so that listeners can be passed the exception
      // runtime exceptions, errors and interrupts are passed on as they are
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
      else if (t instanceof Error) {
        throw (Error)t;
      }
      else if (t instanceof InterruptedException) {
        throw (InterruptedException)t;
      }
      else {
        // Checked exceptions are wrapped. The wrapper is both stored and thrown, so getResult
        // rethrows the same ExecutionException object.
        exception = new ExecutionException("Exception thrown during execution of task : " + exception, exception);
        throw (ExecutionException)exception;
      }
    }
    finally {
      // close the task's lifecycle
      synchronized(mutex) {
        // DONE, the stop time and the outcome are written under one lock, so readers see them
        // together. The pause flag is cleared so it does not outlive the run.
        taskState = TaskState.DONE;
        stopTimestamp = System.currentTimeMillis();
        lastExecutionResult = taskResult;
        lastExecutionException = exception;
        pauseRequested.set(false);
      }
      
      try {
        // taskCompleted runs after the state reads DONE, so listeners can read the outcome.
        // Waiters are woken only after the listener returns.
        eventListener.taskCompleted(this);
      }
      catch (Throwable t) {
        // ignore it
        t.printStackTrace();
      }
      
      synchronized(mutex) {
        // Wakes getResult callers blocked on the mutex. Each one rechecks taskState.
        mutex.notifyAll(); // notify that a task has completed
      }
    }
  }
  
  /*****************************************************************************
   * Task runner 
   ****************************************************************************/

  private class TaskRunnable implements Runnable {
    /**
     * Invoke the task implementation's call method.
     * If an exception is thrown, then it is caught and ignored.
     */
    public void run() {
      // The outcome is already stored by invokeTask's finally block and rethrown to getResult
      // callers, so nothing is lost by ignoring it here.
      try { invokeTask(); } catch (Throwable t) { } // captured downstream
    }
  }
  
  @Deprecated
  private class TaskRunnable_usingLocks implements Runnable {
    /**
     * Invoke the task implementation's call method.
     * If an exception is thrown, then it is caught and ignored, because it is
     * also thrown downstream.
     * Whether by normal or abnormal termination of the action,
     * all threads waiting for a result are signaled.
     */
    public void run() {
      try { invokeTask(); } catch (Throwable t) { } // captured downstream
      finally {
        lock.writeLock().lock();
        try {
          completionCondition.signalAll();
        }
        finally {
          lock.writeLock().unlock();
        }
      }
    }
  }
  
  /*****************************************************************************
   * synchronize for the result 
   ****************************************************************************/
  
  /**
   * Get the result of the task invocation, waiting as long as necessary.
   * @return the result of the task
   * @throws ExecutionException if the task implementation's call method threw a checked exception
   * @throws RuntimeException if the task implementation's call method threw a RuntimeException
   * @throws Error if the task implementation's call method threw an Error
   */
  public V getResult() throws ExecutionException, InterruptedException, RuntimeException, Error {
    // With a null unit the wait has no time limit, so TimeoutException cannot arise. It is wrapped
    // only because it is a checked exception.
    try {
      return getResult(0, null);
    }
    catch (TimeoutException e) {
      // shouldn't happen
      throw new RuntimeException("unexpected timeout exception: " + e.getMessage(), e);
    }
  }
  
  /**
   * Get the result of the task invocation,
   * blocking until it becomes available
   * if the result/exception for it is not yet available.
   * @param timeout maximum time to wait before giving up, measured in the given unit
   * @param unit the unit of time, or null if waiting forever
   * @return the result of the task
   * @throws RuntimeException if the task call() throws an uncaught RuntimeException
   * @throws Error if the task call() throws an uncaught Error
   * @throws CancellationException if the task's call() throws a CancellationException
   * @throws InterruptedException if the task's call() throws an InterruptedException, or if interrupted while waiting
   * @throws ExecutionException if the task's call() throws some other Exception
   * @throws IllegalStateException if the task never executed, or if invoked from the thread that executes the task
   * @throws TimeoutException if the task didn't complete within the timeout
   */
  public V getResult(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, RuntimeException, Error, TimeoutException {
    Throwable exception;
    V result;

    synchronized(mutex) {
      // INIT means the state was never prepared, so there is no run to wait for.
      switch (taskState) {
      case INIT:
        throw new IllegalStateException(this.toString() + " never executed");
        
      case PREPARED:
      case EXECUTING:
      case DONE:
        if (taskState.isBefore(TaskState.DONE)) {
          // wait for it to complete

          if (thread == Thread.currentThread())
            throw new IllegalStateException("cannot block for result from within the task's own thread");
          
          // The loop rechecks after every wake-up, including spurious ones and notifyAll calls
          // that do not complete this task.
          if (unit == null) {
            while (taskState.isBefore(TaskState.DONE))
              mutex.wait();
          }
          else {
            // timedWait releases the mutex while waiting. With a timeout of 0 or less it does not
            // wait at all, so a task that is not yet done gets an immediate TimeoutException.
            unit.timedWait(mutex, timeout);
            if (taskState.isBefore(TaskState.DONE)) {
              throw new TimeoutException("task didn't complete within " + timeout + " " + unit);
            }   
          }
        }
        
        // A stored exception takes precedence over any stored result.
        exception = lastExecutionException;
        result = lastExecutionResult;
        break;
        
      default:
        throw new UnsupportedOperationException("Unknown task state " + taskState);
      }
    } // synchronized

    // throw exception outside of synchronized block!
    if (exception != null) {
      // invokeTask stores only ExecutionException, InterruptedException, RuntimeException or
      // Error, so the final cast to Error holds.
      if (exception instanceof ExecutionException)
        throw (ExecutionException)exception;
      else if (exception instanceof InterruptedException)
        throw (InterruptedException)exception;
      else if (exception instanceof RuntimeException)
        throw (RuntimeException)exception;
      else
        throw (Error)exception;
    }
    else
      return result;
  }

  @Deprecated
  private V getResult_usingLocks(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, RuntimeException, Error, TimeoutException {
    lock.readLock().lock();
    try {
      if (taskState == TaskState.INIT) {
        throw new IllegalStateException(this.toString() + " never executed");
      }
      
      if (thread == Thread.currentThread())
        throw new IllegalStateException("cannot block for result from within the task's thread");
      
      lock.readLock().unlock();
      try {
        lock.writeLock().lock();
        
        try {
          if (taskState != TaskState.DONE) {
            if (unit == null)
              completionCondition.await();
            else
              completionCondition.await(timeout, unit);
          }
          // if still != done, then we have exceeded the timeout
        }
        finally {
          lock.writeLock().unlock();
        }
      }
      finally {
        lock.readLock().lock();
      }
      
      if (taskState != TaskState.DONE)
        // timed out
        throw new TimeoutException("task didn't complete within " + timeout + " " + unit);
      
      if (lastExecutionException != null) {
        if (lastExecutionException instanceof ExecutionException)
          throw (ExecutionException)lastExecutionException;
        else if (lastExecutionException instanceof InterruptedException)
          throw (InterruptedException)lastExecutionException;
        else if (lastExecutionException instanceof RuntimeException)
          throw (RuntimeException)lastExecutionException;
        else
          throw (Error)lastExecutionException;
      }
      return lastExecutionResult;
    }
    finally {
      lock.readLock().unlock();
    }
  }
  
  /*****************************************************************************
   * return the task's future 
   ****************************************************************************/
  
  /**
   * Returns the future associated with this execution state, if any.
   * @return the future associated with this execution state, or null if it hasn't been prepared
   */
  public TaskFuture<V> getFuture() {
    // This is null before the first prepare.
    synchronized(mutex) {
      return future;
    }
  }

  /*****************************************************************************
   * Internal states that are relevant to cancellation, pauses, and completion
   ****************************************************************************/
  
  /**
   * True if this task is defined to be an internal task.
   */
  public boolean isInternalTask() {
    return task.isInternalTask();
  }
  
  /**
   * Request cancellation of a task that is not yet done.
   * On the first request, the task's onCancel handler and the
   * event listener are notified.
   * 
   * @param mayInterruptIfRunning if true, will interrupt the thread the task is running in
   * @return true if the task was not yet done; false otherwise
   */
  public boolean cancel(boolean mayInterruptIfRunning) {
    boolean stateChangedToCancelled = false;

    try {
      synchronized(mutex) {
        // A state that is DONE cannot be cancelled. INIT and PREPARED states can: the flag then
        // makes invokeTask throw CancellationException before the task's call.
        if (taskState.isEqualOrAfter(TaskState.DONE))
          return false; // this task is done and cannot be cancelled
        
        // Only the first request interrupts and notifies. Repeated requests return true without
        // side effects.
        if (!cancellationRequested) {
          cancellationRequested = true;
          
          // The thread is null for synchronous runs, so cancel never interrupts the caller's
          // thread.
          if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
          }
          stateChangedToCancelled = true;
        }
        // InterruptedException, InterruptedIOException, and related may be thrown by the hosted task
        // if it invokes a sleep or wait, or if it performs any similar blocking I/O request
        return true;
      }
    }
    finally {
      // The callbacks run after the mutex is released. An exception from onCancel propagates after
      // the flag is already set.
      if (stateChangedToCancelled) {
        task.onCancel(mayInterruptIfRunning);
        eventListener.taskCancellationRequested(this, mayInterruptIfRunning);
      }
    }
  }
  
  public boolean isCancellationRequested() {
    synchronized(mutex) {
      return cancellationRequested;
    }
  }
  
  /** 
   * Should be invoked from within the task itself to check for
   * cancellation requests.
   *
   * @param allowPause if true and no cancellation has been requested yet, block while the task is paused
   * @return true if cancellation has been requested
   * @throws InterruptedException if interrupted while waiting for the task to be unpaused
   */
  public boolean isCancellationRequested(boolean allowPause) throws InterruptedException {
    // Returns before blocking if cancellation was requested. A cancel issued during a pause does
    // not end the wait; only an unpause or an interrupt (mayInterruptIfRunning) does.
    if (allowPause) {
      synchronized(mutex) {
        if (cancellationRequested) {
          return true;
        }
      }
      
      waitWhileTaskPaused();
    }
    
    // Read again after the wait, so a cancellation requested during the pause is reported.
    synchronized(mutex) {
      return cancellationRequested;
    }
  }

  /*****************************************************************************
   * Pause task 
   ****************************************************************************/
  
  /**
   * Request a pause of a task that is not yet done.
   * On the first request, the task and the event listener are notified.
   * @return true if the task was not yet done; false otherwise
   */
  public boolean pauseTask() {
    boolean stateChangedToPaused = false;
    try {
      synchronized(mutex) {
        // A pause is refused once the state is DONE. A request made in INIT is dropped when the
        // state is prepared, since moveStateToPrepared clears the flag.
        if (taskState.isEqualOrAfter(TaskState.DONE))
          return false;
        
        // just in case there is a concurrent unpause
        synchronized(pauseRequested) {
          if (!pauseRequested.get()) {
            pauseRequested.set(true);
            stateChangedToPaused = true;
          }
        }
        return true;
      }
    }
    finally {
      // The callbacks run outside both locks and only on the false-to-true change.
      if (stateChangedToPaused) {
        task.onPauseStateChanged();
        eventListener.taskPauseRequested(this);
      }
    }
  }
  
  /**
   * Unpause an already-paused task
   * @return true if the task was unpaused; false if not paused
   */
  public boolean unpauseTask() {
    boolean stateChangedToUnpaused = false;
    try {
      // The mutex is not taken here. On a DONE state this returns false, because invokeTask
      // cleared the flag at completion.
      synchronized(pauseRequested) {
        if (pauseRequested.get()) {
          pauseRequested.set(false);
          // Wakes the task thread blocked in waitWhileTaskPaused.
          pauseRequested.notifyAll();
          stateChangedToUnpaused = true;
          return true;
        }
        return false;
      }
    }
    finally {
      if (stateChangedToUnpaused) {
        task.onPauseStateChanged();
        eventListener.taskUnpauseRequested(this);
      }
    }
  }

  /**
   * Has a pause request been made for the current execution state.
   * Provider must poll pauses asynchronously.
   * Note: this is NOT synchronized (in case of delays)
   * @return true if pause request made for current execution, false if not
   */
  public boolean isPauseRequested() {
    // AtomicBoolean gives visibility without taking either lock.
    return pauseRequested.get();
  }
  
  /**
   * Is the task currently waiting in {@link #waitWhileTaskPaused()}?
   * @return true if the task is paused, false otherwise
   */
  public boolean isTaskPaused() {
    return paused.get();
  }
  
  /**
   * Waits while the task is paused,
   * and returns after an unpause occurs (or it is not paused).
   * @throws InterruptedException if interrupted while waiting
   */
  public void waitWhileTaskPaused() throws InterruptedException {
    // This is called from the task's own thread. paused is true while the thread is blocked in
    // this loop and false once the flag is clear.
    synchronized(pauseRequested) {
      while (pauseRequested.get()) {
        paused.set(true);
        pauseRequested.wait();
      }
      paused.set(false);
    }
  }  
  
  /*****************************************************************************
   *
   * Task attributes, and lifecycle management 
   *
   ****************************************************************************/
  
  /*****************************************************************************
   * progress state of the task
   ****************************************************************************/
  
  /**
   * Return the present progress of the task, regardless of whether it is still running.
   * If the task's progress can't be read, then completed tasks return 100% and incomplete tasks return indeterminate progress.
   * @return the current progress
   */
  public ProgressState getProgress() {
    // This is the fallback when the task offers no progress of its own.
    if (task.isProgressReadable())
      return task.getProgress();
    else
      return isDone() ? DONE_PROGRESS_STATE : NOTDONE_PROGRESS_STATE;
  }

  /**
   * A null fraction reports indeterminate progress. Both constants are shared by all states.
   */
  private static final ProgressState NOTDONE_PROGRESS_STATE = new ProgressState() {
    @Override
    public Double getFractionDone() {
      return null;
    }
  };
  /**
   * A fraction of 1.0 means complete.
   */
  private static final ProgressState DONE_PROGRESS_STATE = new ProgressState() {
    @Override
    public Double getFractionDone() {
      return 1D;
    }
  };
  
  /*****************************************************************************
   * Task metadata
   ****************************************************************************/
  
  /**
   * Get the task's name.
   * @return the task's name
   */
  public String getTaskName() {
    return taskName;
  }

  /**
   * Set the task's name if the task has not started executing.
   * @param name the new name of the task; any previous name will be overwritten
   * @return true if the task's name was changed; false if it wasn't
   */
  public boolean setTaskName(String name) {
    synchronized(mutex) {
      // The name can only change in INIT or PREPARED. A prepared asynchronous thread is renamed
      // too, so thread and task names stay equal.
      if (taskState.isBefore(TaskState.EXECUTING)) {
        if (thread != null)
          thread.setName(name);
        taskName = name;
        return true;
      }
      else {
        // already executing or done
        return false;
      }
    }
  }
  
  /**
   * Get the task object.
   * Will never be null.
   * @return the task
   */
  public Callable<V> getTask() {
    return taskImpl;
  }
  
  /**
   * Get the thread in which the task is actually running.
   * If it is an asynchronous task, then it is the thread that was created to execute it.
   * If it is a task that is being executed synchronously, then it is the calling thread.
   * If it hasn't been prepared yet, it returns null.
   * @return the thread that is running the task, or null if not prepared
   */
  public Thread getThread() {
    Thread theThread;
    TaskState state;
    synchronized(mutex) {
      theThread = this.thread;
      state = taskState;
    }
    // In INIT this returns null. With a null thread it returns the thread calling this method,
    // which is the task's thread only when called from within a synchronous run.
    if (state.isBefore(TaskState.PREPARED))
      return null;
    else if (theThread == null)
      // synchronous execution has no thread of its own, so return caller thread
      return Thread.currentThread();
    else
      return theThread;
  }
  
  /*****************************************************************************
   * life cycle flags and methods
   ****************************************************************************/
  
  /**
   * Was the task cancelled?
   * @return true if done with a CancellationException, false otherwise
   */
  public boolean isCancelled() {
    synchronized(mutex) {
      // A cancel request alone does not count. Only a run that ended with CancellationException
      // does, whether cancel or the task itself threw it.
      return taskState.isEqualOrAfter(TaskState.DONE) &&
             lastExecutionException != null &&
             (lastExecutionException instanceof CancellationException);
    }
  }
  
  /**
   * Has this task started executing yet?
   * @return true if this task is running or is done, false otherwise
   */
  public boolean isStarted() {
    synchronized(mutex) {
      return taskState.isEqualOrAfter(TaskState.EXECUTING);
    }
  }
  
  /**
   * Is this task executing?
   * @return true if the task is currently executing
   */
  public boolean isExecuting() {
    synchronized(mutex) {
      return taskState == TaskState.EXECUTING;
    }
  }
  
  /**
   * Is this task done?
   * @return true if the task is done, false otherwise
   */
  public boolean isDone() {
    synchronized(mutex) {
      return taskState.isEqualOrAfter(TaskState.DONE);
    }
  }

  
  
  /**
   * Was, or will, the task be executed asynchronously?
   * @return true if asynchronous, false if synchronous; null if the task was never prepared
   */
  public Boolean isAsynchronousExecution() {
    synchronized(mutex) {
      // After DONE this still reports the mode of the last prepared run.
      if (taskState.isAfter(TaskState.INIT))
        return lastExecutionAsynchronous;
      else
        return null;
    }
  }
  
  /*****************************************************************************
   * task chronometrics calls
   ****************************************************************************/
  
  /**
   * Return the age
   * @return 0 if not yet started; the length of runtime if done; otherwise time since start of execution
   */
  public long getAge() {
    synchronized(mutex) {
      switch (taskState) {
      case INIT:
        return 0; // never ran, so not complete

      // startTimestamp may still hold the previous run's start time, so it is not used here.
      case PREPARED:
        return 0;
        
      case EXECUTING:
        return System.currentTimeMillis() - startTimestamp; // time since start
        
      case DONE:
        // Example: start 1000, stop 1250 gives 250 ms.
        return stopTimestamp - startTimestamp; // execution length
      
      default:
        throw new UnsupportedOperationException("Unknown task state " + taskState);
      }
    }
  }
  
  /**
   * Return the number of milliseconds since task has completed.
   * @return 0 if not yet done; otherwise time since completion
   */
  public long getMillisecondsSinceCompleted() {
    synchronized(mutex) {
      switch (taskState) {
      case INIT:
        return 0; // never ran, so not complete
      case PREPARED:
        return 0;
      case EXECUTING:
        return 0;
      case DONE:
        // This is wall-clock time since the run ended, so it grows on every call.
        return System.currentTimeMillis() - stopTimestamp;
      default:
        throw new UnsupportedOperationException("Unknown task state " + taskState);
      }
    }
  }

  /*****************************************************************************
   * listeners
   ****************************************************************************/
  
  /**
   * Add a listener which is or will be notified on various events.
   * @param listener the listener to add
   * @param notifyImmediately if true, then immediately send notification based on the listener's interest in present completed state
   */
  public void addListener(TaskListener<? super V> listener, boolean notifyImmediately) {
    // With a null handler this goes to the shared NULL_LISTENER.
    eventListener.addTaskListener(listener, notifyImmediately);
  }
  
  /**
   * Remove the listener.
   * @param listener the listener to remove
   */
  public void removeListener(TaskListener<? super V> listener) {
    eventListener.removeTaskListener(listener);
  }
}
