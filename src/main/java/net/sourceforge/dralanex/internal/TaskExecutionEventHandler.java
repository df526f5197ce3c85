package net.sourceforge.dralanex.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import net.sourceforge.dralanex.TaskListener;
import net.sourceforge.dralanex.internal.annotations.InternalTask;

/**
 * Receives the lifecycle events of one task and queues each as an EventAction. The monitor-update
 * task applies it to the TasksMonitor and hands it on; a notifier task then tells the task's
 * listeners.
 */
public class TaskExecutionEventHandler<V> implements TaskExecutionEventListener<V> {
	
	private BlockingQueue<EventAction<Object>> monitorEventQueue;
	private TasksMonitor monitor;
	private TaskListenerList<V> listeners = new TaskListenerList<V>();
	
	/**
	 * The task, from its creation on, or null before; guarded by this.
	 */
	private ExecutionState<V> executionState;
	
	/**
	 * The completion event once it has been queued for the listeners, else null; guarded by this.
	 */
	private TaskEventImpl<V> completion;
	
	TaskExecutionEventHandler(BlockingQueue<EventAction<Object>> monitorEventQueue, TasksMonitor monitor) {
		this.monitorEventQueue = monitorEventQueue;
		this.monitor = monitor;
	}
	
	static BlockingQueue<EventAction<Object>> newEventQueue() {
		return new LinkedBlockingQueue<EventAction<Object>>();
	}
	
	static MonitorUpdateTask newMonitorUpdateTask(BlockingQueue<EventAction<Object>> monitorQueue, BlockingQueue<EventAction<Object>> notificationQueue) {
		return new MonitorUpdateTask(monitorQueue, notificationQueue);
	}
	
	static NotifierTask newNotifierTask(BlockingQueue<EventAction<Object>> notificationQueue) {
		return new NotifierTask(notificationQueue);
	}
	
	TaskExecutionEventListener<V> asListener() {
		return this;
	}
	
	public void taskCreated(ExecutionState<V> executionState) {
		synchronized(this) {
			this.executionState = executionState;
		}
		post(new TaskEventAction(executionState, null));
	}
	
	public void taskStarted(ExecutionState<V> executionState) {
		post(new TaskEventAction(executionState, null));
	}
	
	public void taskCompleted(ExecutionState<V> executionState) {
		TaskEventImpl<V> event = new TaskEventImpl<V>(null, executionState, executionState.getFuture());
		synchronized(this) {
			completion = event;
		}
		post(new TaskEventAction(executionState, event));
	}
	
	public void taskCancellationRequested(ExecutionState<V> executionState, boolean interrupted) {
		post(new TaskEventAction(executionState, new TaskCancellationRequestEventImpl<V>(null, executionState, executionState.getFuture(), interrupted)));
	}
	
	public void taskPauseRequested(ExecutionState<V> executionState) {
		post(new TaskEventAction(executionState, null));
	}
	
	public void taskUnpauseRequested(ExecutionState<V> executionState) {
		post(new TaskEventAction(executionState, null));
	}
	
	/**
	 * Until the completion is queued, the listener joins the list and hears of it with the others,
	 * unless the task is already done and it did not ask. After that it is told at once if it
	 * asked, so it hears of the completion exactly once.
	 */
	@SuppressWarnings("unchecked")
	public void addTaskListener(TaskListener<? super V> listener, boolean notifyImmediately) {
		TaskEventImpl<V> event;
		synchronized(this) {
			event = completion;
			if (event == null) {
				if (notifyImmediately || executionState == null || !executionState.isDone())
					listeners.add((TaskListener<V>)listener);
				return;
			}
		}
		if (notifyImmediately)
			((TaskListener<V>)listener).taskCompleted(event);
	}
	
	@SuppressWarnings("unchecked")
	public void removeTaskListener(TaskListener<? super V> listener) {
		listeners.remove((TaskListener<V>)listener);
	}
	
	@SuppressWarnings("unchecked")
	private void post(TaskEventAction action) {
		monitorEventQueue.add((EventAction<Object>)(EventAction<?>)action);
	}
	
	/**
	 * One lifecycle event; the event is null for those that no TaskListener receives.
	 */
	private class TaskEventAction implements EventAction<V> {
		
		private ExecutionState<V> executionState;
		private TaskEventImpl<V> event;
		
		TaskEventAction(ExecutionState<V> executionState, TaskEventImpl<V> event) {
			this.executionState = executionState;
			this.event = event;
		}
		
		/**
		 * Reads the state when applied, so an event applied after the completion leaves the task
		 * out.
		 */
		public void doDeferredMonitorUpdates() {
			if (executionState.isDone())
				monitor.taskDone(executionState);
			else
				monitor.taskActive(executionState);
		}
		
		public void notifyListeners(TaskListenerList<V> listeners) {
			if (event instanceof TaskCancellationRequestEventImpl)
				listeners.cancellationRequested((TaskCancellationRequestEventImpl<V>)event);
			else if (event != null)
				listeners.taskCompleted(event);
		}
		
		public void notifyDeferredListeners() {
			notifyListeners(listeners);
		}
	}
	
	/**
	 * Takes one queued event, updates the monitor and hands the event on to the notifiers.
	 */
	@InternalTask
	static class MonitorUpdateTask implements Callable<Void> {
		
		private BlockingQueue<EventAction<Object>> monitorQueue;
		private BlockingQueue<EventAction<Object>> notificationQueue;
		
		MonitorUpdateTask(BlockingQueue<EventAction<Object>> monitorQueue, BlockingQueue<EventAction<Object>> notificationQueue) {
			this.monitorQueue = monitorQueue;
			this.notificationQueue = notificationQueue;
		}
		
		public String getName() {
			return "TaskMonitorUpdate";
		}
		
		public Void call() throws InterruptedException {
			EventAction<Object> action = monitorQueue.take();
			action.doDeferredMonitorUpdates();
			notificationQueue.put(action);
			return null;
		}
	}
	
	/**
	 * Takes one event that the monitor has seen and tells the task's listeners.
	 */
	@InternalTask
	static class NotifierTask implements Callable<Void> {
		
		private BlockingQueue<EventAction<Object>> notificationQueue;
		
		NotifierTask(BlockingQueue<EventAction<Object>> notificationQueue) {
			this.notificationQueue = notificationQueue;
		}
		
		public String getName() {
			return "TaskNotifier";
		}
		
		public Void call() throws InterruptedException {
			notificationQueue.take().notifyDeferredListeners();
			return null;
		}
	}
}
