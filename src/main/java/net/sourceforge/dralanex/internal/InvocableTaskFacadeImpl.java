/*
 * Adapts a single Callable task to the InvocableTaskFacade contract. Each method forwards to a
 * type-level facade and, where the operation concerns this instance, passes along the held task.
 */
package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;

/**
 * Implementation of {@link InvocableTaskFacade} for
 * housing a {@link Callable} task, delegating to the task's type information.
 *
 */
class InvocableTaskFacadeImpl<V> implements InvocableTaskFacade<V> {
  private InvocableTaskTypeFacadeImpl<V> taskTypeFacade;
  private Callable<V> task;
  private Object progressGetterMutex = new Object();

  @SuppressWarnings("unchecked")
  public InvocableTaskFacadeImpl(Callable<V> task) {
    // The type facade is built from the task's runtime class, so this constructor makes a fresh
    // type facade on every call. The cast is unchecked because getClass yields a wildcard class
    // type.
    this(new InvocableTaskTypeFacadeImpl<V>((Class<V>)task.getClass()), task);
  }
  
  /**
   * Lets a caller supply a type facade it already built, as ExecutionState does. Neither argument
   * is checked for null.
   */
  public InvocableTaskFacadeImpl(InvocableTaskTypeFacadeImpl<V> taskTypeFacade, Callable<V> task) {
    this.taskTypeFacade = taskTypeFacade;
    this.task = task;
  }

  /**
   * These capability queries pass no task instance, so their answer depends only on the type
   * facade.
   */
  public boolean isExecutionContextReadable() {
    return taskTypeFacade.isExecutionContextReadable();
  }
  
  public boolean isExecutionContextWritable() {
    return taskTypeFacade.isExecutionContextWritable();
  }

  public boolean isProgressReadable() {
    return taskTypeFacade.isProgressReadable();
  }

  /**
   * Unlike the capability queries, daemon status is asked with the task instance passed in.
   */
  public boolean isDaemon() {
    return taskTypeFacade.isDaemon(task);
  }

  public boolean isInternalTask() {
    return taskTypeFacade.isInternalTask(task);
  }

  public void afterCall() throws ExecutionException, InterruptedException {
    taskTypeFacade.afterCall(task);
  }

  public void beforeCall() throws ExecutionException, InterruptedException {
    taskTypeFacade.beforeCall(task);
  }

  /**
   * Exceptions from the type facade's call pass through unchanged.
   */
  public V call() throws Exception {
    return taskTypeFacade.call(task);
  }

  public ProgressState getProgress() {
    return taskTypeFacade.getProgressState(task);
  }

  public void init() throws RejectedExecutionException {
    taskTypeFacade.init(task);
  }

  public void onCancel(boolean mayInterruptIfRunning) {
    taskTypeFacade.onCancel(task, mayInterruptIfRunning);
  }

  public void onPauseStateChanged() {
    taskTypeFacade.onPauseStateChanged(task);
  }

  public void setContext(ExecutionContext context) {
    taskTypeFacade.setContext(task, context);
  }

  public ExecutionContext getContext() {
    return taskTypeFacade.getContext(task);
  }
}
