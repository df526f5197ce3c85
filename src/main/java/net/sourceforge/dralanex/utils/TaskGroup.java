/*
 * Contract for a group of callables added before it starts, exposing the futures of started tasks
 * and of completed tasks.
 */
package net.sourceforge.dralanex.utils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import net.sourceforge.dralanex.TaskFuture;

public interface TaskGroup<V>
{
	void add(Callable<? extends V> task);
	void addAll(Collection<? extends Callable<? extends V>> tasks);
	
	List<TaskFuture<V>> getFutures();
	List<TaskFuture<V>> getCompleted();

}
