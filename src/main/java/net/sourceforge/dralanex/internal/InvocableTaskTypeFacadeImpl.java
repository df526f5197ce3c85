/*
 * Turns the annotations of one task class into a fixed set of handler objects, built once in the
 * constructor, and then answers per-task questions and runs per-task hooks by forwarding to them.
 * Because every handler is built from the class alone, later calls only pass the task instance.
 * Callers invoke the hooks (init, beforeCall, afterCall, onCancel, onPauseStateChanged) and call
 * themselves. This class stores no per-task state and enforces no order between those calls.
 */
package net.sourceforge.dralanex.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.internal.annotations.AfterCallAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.BeforeCallAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.ContextAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.DaemonAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.InitAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.InternalTaskAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.OnCancelAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.OnPauseStateChangedAnnotationHandler;
import net.sourceforge.dralanex.internal.annotations.ProgressAnnotationHandler;

// we process all the annotations just once per class

class InvocableTaskTypeFacadeImpl<V> {
	
	/**
	 * The class whose annotations were read. Every handler below was built from it, so results
	 * hold for any instance of this type.
	 */
	private Class<V> taskType;
	
	private InternalTaskAnnotationHandler internalTaskHandler;
	private DaemonAnnotationHandler daemonHandler;
	
	private ContextAnnotationHandler contextHandler;
	
	private InitAnnotationHandler initHandler;
	private BeforeCallAnnotationHandler beforeCallHandler;
	private AfterCallAnnotationHandler afterCallHandler;
	
	private OnCancelAnnotationHandler onCancelHandler;
	private OnPauseStateChangedAnnotationHandler onPauseStateChangedHandler;
	
	private ProgressAnnotationHandler progressHandler;
	
	/**
	 * All nine handlers are created eagerly from taskType. If any handler constructor throws, the
	 * exception propagates and no facade exists.
	 */
	public InvocableTaskTypeFacadeImpl(Class<V> taskType) {
		this.taskType = taskType;
		
		this.internalTaskHandler = new InternalTaskAnnotationHandler(taskType);
		this.daemonHandler = new DaemonAnnotationHandler(taskType);
		
		this.contextHandler = new ContextAnnotationHandler(taskType);
		
		this.initHandler = new InitAnnotationHandler(taskType);
		this.beforeCallHandler = new BeforeCallAnnotationHandler(taskType);
		this.afterCallHandler = new AfterCallAnnotationHandler(taskType);
		
		this.onCancelHandler = new OnCancelAnnotationHandler(taskType);
		this.onPauseStateChangedHandler = new OnPauseStateChangedAnnotationHandler(taskType);
		
		this.progressHandler = new ProgressAnnotationHandler(taskType);
	}
	
	public Class<V> getTaskType() {
		return taskType;
	}
	
	public boolean isExecutionContextReadable() {
		return contextHandler.isReadable();
	}
	
	public boolean isExecutionContextWritable() {
		return contextHandler.isWritable();
	}
	
	public boolean isProgressReadable() {
		return progressHandler.isReadable();
	}

	
	/**
	 * The task argument is not consulted, so every instance of the task type gets the same answer.
	 */
	public boolean isInternalTask(Callable<V> task) {
		return internalTaskHandler.isInternalTask();
	}
	
	/**
	 * Like isInternalTask, this is decided by the class only and ignores the given task.
	 */
	public boolean isDaemon(Callable<V> task) {
		return daemonHandler.isDaemon();
	}
	
	/**
	 * Reading and writing go through the context handler for this particular instance. Use
	 * isExecutionContextReadable and isExecutionContextWritable to learn whether the class
	 * supports each direction.
	 */
	public ExecutionContext getContext(Callable<V> task) {
		return contextHandler.getContext(task);
	}
	
	public void setContext(Callable<V> task, ExecutionContext context) {
		contextHandler.setContext(task, context);
	}
	
	public void init(Callable<V> task) throws RejectedExecutionException {
		initHandler.invoke(task);
	}
	
	public void beforeCall(Callable<V> task) throws ExecutionException, InterruptedException {
		beforeCallHandler.invoke(task);
	}
	
	public void afterCall(Callable<V> task) throws ExecutionException, InterruptedException {
		afterCallHandler.invoke(task);
	}
	
	public void onCancel(Callable<V> task, boolean mayInterruptIfRunning) {
		onCancelHandler.invoke(task, mayInterruptIfRunning);
	}
	
	public void onPauseStateChanged(Callable<V> task) {
		onPauseStateChangedHandler.invoke(task);
	}
	
	public ProgressState getProgressState(Callable<V> task) {
		return progressHandler.getProgress(task);
	}
	

	/**
	 * Calls the task directly with no hooks around it, and any exception from call propagates
	 * unchanged. Callers that need beforeCall and afterCall must invoke them around this call
	 * themselves.
	 */
	public V call(Callable<V> task) throws Exception {
		return task.call();
	}

}
