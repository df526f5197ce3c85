/*
 * Collects running futures and hands them back in the order they finish. submit registers a
 * listener on each future and then sweeps for any that are already done, so a task that finished
 * before the listener was attached still reaches the completed queue. Both the listener and the
 * sweep move a future from submittedTasks to completed under submissionMutex, and only the first
 * of them finds it there. isEmpty, take and poll use the queue and the map to tell callers when
 * every submitted future has been handed back.
 */
package net.sourceforge.dralanex.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sourceforge.dralanex.TaskCancellationRequestEvent;
import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;

public class TaskBarrier<V>
{
	private Object submissionMutex = new Object();
	
	/**
	 * Used as an insertion-ordered set; each key maps to itself.
	 */
	private Map<TaskFuture<V>, TaskFuture<V>> submittedTasks;
	private BlockingQueue<TaskFuture<V>> completed;
	private BarrierTaskListener taskListener = new BarrierTaskListener();
	
	public TaskBarrier()
	{
		submittedTasks = new LinkedHashMap<TaskFuture<V>, TaskFuture<V>>();
		completed = new LinkedBlockingQueue<TaskFuture<V>>();
	}
	
	public boolean isEmpty()
	{
		// Takes a fast path without the lock. The locked recheck covers a future that moves from
		// the map to the queue between the two reads.
		if(completed.isEmpty())
		{
			synchronized(submissionMutex)
			{
				return completed.isEmpty() && submittedTasks.isEmpty();
			}
		}
		return false;
	}
	
	public int size()
	{
		synchronized(submissionMutex)
		{
			return completed.size() + submittedTasks.size();
		}
	}
	
	public void submit(Callable<V> task)
	{
		submit(TaskExecutor.start(task));
	}
	
	public void submit(TaskFuture<V> future)
	{
		synchronized(submissionMutex)
		{
			submittedTasks.put(future, future);
			future.addListener(taskListener, true);
			checkForCompletedThreads();
		}
	}
	
	public TaskFuture<V> take() throws InterruptedException
	{
		// Returns null instead of blocking forever when nothing is queued or still pending.
		return isEmpty() ? null : completed.take();
	}
	
	public TaskFuture<V> poll()
	{
		 return completed.poll();
	}
	
	public TaskFuture<V> poll(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		if(isEmpty())
			return null;
		
		TaskFuture<V> result;
		// A null unit means no waiting: the queue is polled once, and an empty result still raises
		// TimeoutException.
		if(unit != null)
		{
			result = completed.poll(timeout, unit);
		}
		else
		{
			result = completed.poll();
		}
		
		if(result == null)
			throw new TimeoutException("no task completed within " + timeout + " " + unit);
		
		return result;
	}
	
	public void cancelRemainingTasks(boolean mayInterruptIfRunning)
	{
		synchronized(submissionMutex)
		{
			for(TaskFuture<V> future : submittedTasks.keySet())
			{
				future.cancel(mayInterruptIfRunning);
			}
		}
	}
	
	private void checkForCompletedThreads()
	{
		synchronized(submissionMutex)
		{
			Iterator<TaskFuture<V>> itr = submittedTasks.keySet().iterator();
			while(itr.hasNext())
			{
				TaskFuture<V> future = itr.next();
				if(future.isDone())
				{
					future.removeListener(taskListener);
					itr.remove();
					completed.add(future);
				}
			}
		}
		
	}
	
	private class BarrierTaskListener implements TaskListener<V>
	{
		
		public void taskCompleted(TaskEvent<V> event)
		{
			TaskFuture<V> future = event.getFuture();
			future.removeListener(this); // don't need this listener anymore.
			synchronized(submissionMutex)
			{
				// submit may already have swept it into completed
				if(submittedTasks.remove(future) != null)
					completed.add(future);
			}
			
		}
		
		public void cancellationRequested(TaskCancellationRequestEvent<V> event)
		{
			
		}
	}
}
