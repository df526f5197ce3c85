/*
 * Callbacks a TaskFuture's listeners get on completion and on cancellation requests.
 */
package net.sourceforge.dralanex;

public interface TaskListener<V> {
    public void taskCompleted(TaskEvent<V> event);
    
    public void cancellationRequested(TaskCancellationRequestEvent<V> event);
}
