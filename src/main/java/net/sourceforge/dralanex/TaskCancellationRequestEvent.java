package net.sourceforge.dralanex;

/**
 * Passed to TaskListener.cancellationRequested; adds whether the task was interrupted.
 */
public interface TaskCancellationRequestEvent<V> extends TaskEvent<V> {
    /** Returns true if the task was interrupted */
    public boolean isInterrupted();
}
