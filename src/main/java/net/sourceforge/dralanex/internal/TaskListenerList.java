/*
 * Composite listener that passes each event to every registered listener in registration order.
 */
package net.sourceforge.dralanex.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sourceforge.dralanex.TaskCancellationRequestEvent;
import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskListener;

public class TaskListenerList<V> implements TaskListener<V> {
	
	/**
	 * Copy-on-write lets add and remove run while an event is being delivered. Each loop iterates
	 * a snapshot, so a listener added mid-delivery first sees the next event.
	 */
	private List<TaskListener<V>> listeners = new CopyOnWriteArrayList<TaskListener<V>>();
	
	@Override
	public String toString() {
		return listeners.toString();
	}
	
	/**
	 * Duplicates are allowed, so a listener added twice is notified twice. remove drops only the
	 * first occurrence.
	 */
	public void add(TaskListener<V> listener) {
		listeners.add(listener);
	}

	public void remove(TaskListener<V> listener) {
		listeners.remove(listener);
	}

	/**
	 * An exception from one listener ends the loop, so the listeners after it miss this event.
	 */
	public void cancellationRequested(TaskCancellationRequestEvent<V> event) {
		for(TaskListener<V> listener : listeners) {
			listener.cancellationRequested(event);
		}
	}

	public void taskCompleted(TaskEvent<V> event) {
		for(TaskListener<V> listener : listeners) {
			listener.taskCompleted(event);
		}
		
	}

}
