/*
 * Sets up long-running internal tasks for monitoring: one monitor-update task given both event
 * queues, and a set of notifier tasks given the notification queue. Event handlers from
 * newEventHandler publish into monitorEventQueue and share a single TasksMonitor. shutdown sets a
 * flag that blocks new handlers, drops queued events and cancels every runner.
 */
package net.sourceforge.dralanex.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.annotations.Daemon;
import net.sourceforge.dralanex.internal.annotations.InternalTask;

public class TaskMonitoringAndNotificationManager {
	
	private TasksMonitor taskMonitor;
	
	private AtomicBoolean isShutdown = new AtomicBoolean(false);
	
	private BlockingQueue<EventAction<Object>> monitorEventQueue = new LinkedBlockingQueue<EventAction<Object>>();
	private BlockingQueue<EventAction<Object>> notificationEventQueue = new LinkedBlockingQueue<EventAction<Object>>();
	
	private TaskFuture<Void> monitorUpdateTask;
	private List<TaskFuture<Void>> notifierTasks = new ArrayList<TaskFuture<Void>>();
	
	public TaskMonitoringAndNotificationManager() {
		this(1, 1);
	}
	
	/**
	 * Exactly maxNotificationThreads notifier tasks are started. For example, (1, 3) starts one
	 * monitor-update task and three notifiers, while (4, 2) is rejected before anything starts.
	 */
	public TaskMonitoringAndNotificationManager(int minNotificationThreads, int maxNotificationThreads) {
		
		if(minNotificationThreads > maxNotificationThreads) {
			throw new IllegalArgumentException("minNotificationThreads can't be greater than maxNotificationThreads");
		}
		
		taskMonitor = new TasksMonitor();
		monitorEventQueue = TaskExecutionEventHandler.newEventQueue();
		notificationEventQueue = TaskExecutionEventHandler.newEventQueue();
		
		// Interrupted and rejected starts are rethrown as RuntimeException, so a failed setup
		// never yields a manager.
		try {
			
			TaskExecutionEventHandler.MonitorUpdateTask monitorUpdateTask = TaskExecutionEventHandler.newMonitorUpdateTask(monitorEventQueue, notificationEventQueue);
			this.monitorUpdateTask = InternalTaskExecutor.start(new NeverStopTask(monitorUpdateTask, monitorUpdateTask.getName()), monitorUpdateTask.getName());
			
			for(int i = 0; i < maxNotificationThreads; i++) {
				TaskExecutionEventHandler.NotifierTask notifierTask = TaskExecutionEventHandler.newNotifierTask(notificationEventQueue);
				notifierTasks.add(InternalTaskExecutor.start(new NeverStopTask(notifierTask, notifierTask.getName()), notifierTask.getName()));
			}
			
		} catch(InterruptedException e) {
			throw new RuntimeException("Unexpectedly interrupted while setting up task monitoring: " + e.getMessage(), e);
		} catch(RejectedExecutionException e) {
			throw new RuntimeException("Unexpectedly rejected execution while setting up task monitoring: " + e.getMessage(), e);
		}
	}
	
	public void shutdown() {
		// The flag is set first so that newEventHandler rejects callers from this point on.
		isShutdown.set(true);
		
		// Events still waiting in either queue are discarded, not delivered.
		monitorEventQueue.clear();
		notificationEventQueue.clear();
		
		// Cancels with interrupt allowed, so each NeverStopTask's context reports the cancellation
		// request and its loop exits.
		monitorUpdateTask.cancel(true);
		for(TaskFuture<Void> runner : notifierTasks) {
			runner.cancel(true);
		}
	}
	
	public TaskExecutionEventHandler<Object> newEventHandler() {
		
		// A handler created after shutdown would publish into a queue nothing drains, hence the
		// IllegalStateException.
		if(isShutdown.get()) {
			throw new IllegalStateException("Task manager is shutdown, cannot create new event handlers for new threads");
		}
		return new TaskExecutionEventHandler<Object>(monitorEventQueue, taskMonitor);
	}
	
	// never stop until the context tells us to stop
	
	@InternalTask
	@Daemon
	private static class  NeverStopTask implements Callable<Void> {
		
		/**
		 * call reads this field without a null check, so it must be populated before call runs.
		 */
		@Context
		ExecutionContext context;
		
		private Callable<Void> subTask;
		private String name;
		
		public NeverStopTask(Callable<Void> subTask, String name) {
			this.subTask = subTask;
			this.name = name;
		}
		
		public Void call() {
			
			// Each pass runs the sub-task through InternalTaskExecutor. Whether the sub-task
			// returns or throws, the loop checks for cancellation and runs it again.
			while(!context.isCancellationRequested()) {
				try {
					InternalTaskExecutor.execute(subTask, name);
				} catch(Throwable t) {
					// Catches every Throwable, Errors included, and reports it to standard output
					// so that one failure never ends the runner.
					System.out.println("[" + name + "] WARNING: restarted following " + t.toString());
				}
			}
			
			return null;
		}
	}

}
