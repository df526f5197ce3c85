/*
 * Base for task groups. Callables are collected in the tasks list until a subclass's call marks
 * the group started; after that, adds throw. Subclasses append to futures and completedFutures
 * under mutex as tasks start and finish, and the getters return read-only views of those lists.
 * The annotated init must create the lists, and setExecutionContext must supply the context,
 * before the group starts, because both getters dereference them once started.
 */
package net.sourceforge.dralanex.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.annotations.Init;

public abstract class AbstractTaskGroup<V> implements TaskGroup<V>
{
	protected ExecutionContext execution;
	private AtomicBoolean started = new AtomicBoolean();
	protected List<Callable<V>> tasks = new ArrayList<Callable<V>>();
	protected List<TaskFuture<V>> futures;
	protected List<TaskFuture<V>> completedFutures;
	/**
	 * Guards futures, completedFutures, execution and the subclass state that the cancel, pause
	 * and progress callbacks share with call.
	 */
	protected Object mutex = new Object();
	
	public AbstractTaskGroup()
	{
		
	}
	
	public AbstractTaskGroup(Callable<? extends V>... tasks)
	{
		// A null varargs array becomes a null list, which the list constructor treats as no tasks.
		this(tasks == null? null : Arrays.asList(tasks));
	}
	
	public AbstractTaskGroup(List<? extends Callable<? extends V>> tasks)
	{
		if(tasks != null)
		{
			for(Callable<? extends V> task : tasks)
			{
				// The cast is unchecked. A callable yielding a subtype of V still yields values
				// assignable to V.
				this.tasks.add((Callable<V>)task);
			}
		}
	}
	
	public void add(Callable<? extends V> task)
	{
		synchronized(tasks)
		{
			if(started.get())
				throw new IllegalStateException("can not add tasks after started");
			
			tasks.add((Callable<V>)task);
		}
	}
	
	public void addAll(Collection<? extends Callable<? extends V>> tasks)
	{
		synchronized(this.tasks)
		{
			if(started.get())
				throw new IllegalStateException("can not add tasks after started");
			
			// A null collection throws NullPointerException here, after the started check has
			// passed.
			for(Callable<? extends V> task : tasks)
			{
				this.tasks.add((Callable<V>) task);
			}
		}
	}
	
	public List<TaskFuture<V>> getFutures()
	{
		// Before the group starts, the lists may not exist yet, so an empty list is returned
		// instead.
		if(!isStarted())
			return Collections.emptyList();
		
		List<TaskFuture<V>> list;
		synchronized(mutex)
		{
			// While the group is running, the list is copied under mutex so the caller can iterate
			// while call keeps appending. Once the context reports done, the list is wrapped
			// without copying.
			if(execution.isDone())
				list = futures;
			else
				list = new ArrayList<TaskFuture<V>>(futures);
		}
		
		return Collections.unmodifiableList(list);
	}
	
	public List<TaskFuture<V>> getCompleted()
	{
		if(!isStarted())
			return Collections.emptyList();
		
		List<TaskFuture<V>> list;
		synchronized(mutex)
		{
			if(execution.isDone())
				list = completedFutures;
			else
				list = new ArrayList<TaskFuture<V>>(completedFutures);
		}
		
		return Collections.unmodifiableList(list);
		
	}
	
	@Init
	protected void init()
	{
		futures = new ArrayList<TaskFuture<V>>();
		completedFutures = new ArrayList<TaskFuture<V>>();
	}
	
	@Context
	public void setExecutionContext(ExecutionContext execution) throws RejectedExecutionException
	{
		synchronized(mutex)
		{
			// A new context is accepted only when none is set or the previous one is done.
			if(this.execution != null && !this.execution.isDone())
				throw new RejectedExecutionException("already running");
			
			this.execution = execution;
		}
	}
	
	protected void setStarted()
	{
		// Under the tasks lock, so an add either finishes before the start or sees it.
		synchronized(tasks)
		{
			started.set(true);
		}
	}
	
	protected boolean isStarted()
	{
		return started.get();
	}
	
	protected static class SimpleProgressState implements ProgressState
	{
		/**
		 * Null stands for unknown progress and is returned unchanged to callers.
		 */
		private Double fraction;

		public SimpleProgressState(Double fraction) {
			this.fraction = fraction;
		}

		public Double getFractionDone() {
			return fraction;
		}
		
	}
}
