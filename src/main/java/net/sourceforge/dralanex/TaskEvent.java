/*
 * Carries the TaskFuture that an event concerns, for listeners to inspect.
 */
package net.sourceforge.dralanex;

public interface TaskEvent<V> {
    public TaskFuture<V> getFuture();
}
