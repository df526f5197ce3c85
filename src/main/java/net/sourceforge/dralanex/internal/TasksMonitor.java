package net.sourceforge.dralanex.internal;

import java.util.HashSet;
import java.util.Set;

/**
 * The tasks that have been created and are not yet done. Only the monitor-update task changes it,
 * one event at a time, so it needs no lock.
 */
class TasksMonitor {
	
	private Set<ExecutionState<?>> activeTasks = new HashSet<ExecutionState<?>>();
	
	public void taskActive(ExecutionState<?> executionState) {
		activeTasks.add(executionState);
	}
	
	public void taskDone(ExecutionState<?> executionState) {
		activeTasks.remove(executionState);
	}
}
