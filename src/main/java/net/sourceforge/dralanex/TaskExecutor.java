package net.sourceforge.dralanex;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.sourceforge.dralanex.internal.ExecutionState;
import net.sourceforge.dralanex.internal.TaskExecutionEventHandler;
import net.sourceforge.dralanex.internal.TaskMonitoringAndNotificationManager;

/**
 * Runs each task in a thread of its own, or prepares it to be started later. Every task's events
 * reach its listeners through one shared monitoring and notification manager.
 */
public class TaskExecutor {
    private static final TaskMonitoringAndNotificationManager manager = new TaskMonitoringAndNotificationManager();
    
    /**
     * Numbers the tasks for their default names, for example "Foo-1".
     */
    private static final AtomicInteger nextTaskId = new AtomicInteger(1);
    
    /**
     * Starts the task in a new thread.
     * @throws RejectedExecutionException if the task's annotations or its init method refuse it
     */
    public static <V> TaskFuture<V> start(Callable<V> task) throws RejectedExecutionException {
        return newExecutionState(task).start();
    }
    
    /**
     * Prepares the task; the returned future's start runs it in a new thread if
     * asynchronousExecution is true, else in the thread that calls start.
     * @throws RejectedExecutionException if the task's annotations or its init method refuse it
     */
    public static <V> StartableTaskFuture<V> prepare(boolean asynchronousExecution, Callable<V> task) throws RejectedExecutionException {
        return newExecutionState(task).prepare(asynchronousExecution);
    }
    
    @SuppressWarnings("unchecked")
    private static <V> ExecutionState<V> newExecutionState(Callable<V> task) {
        TaskExecutionEventHandler<V> eventHandler = (TaskExecutionEventHandler<V>)(TaskExecutionEventHandler<?>)manager.newEventHandler();
        return new ExecutionState<V>(nextTaskId.getAndIncrement(), null, task, eventHandler);
    }
}
