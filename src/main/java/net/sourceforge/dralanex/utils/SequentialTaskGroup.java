/*
 * Runs the collected tasks one at a time, each waiting for the previous one to finish, and returns
 * results in run order. Before each task, the overridable pipe hook sees the previous future and
 * may replace or skip the next task. Only the running task is held in currentFuture, and onCancel
 * and onPause act on it under mutex. Progress combines the completed count with that task's own
 * fraction.
 */
package net.sourceforge.dralanex.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.OnCancel;
import net.sourceforge.dralanex.annotations.OnPauseStateChanged;
import net.sourceforge.dralanex.annotations.Progress;

public class SequentialTaskGroup<V> extends AbstractTaskGroup<V> implements Callable<List<V>>
{
	private TaskFuture<V> currentFuture;
	/**
	 * Holds the future paused by onPause so the matching unpause reaches that same future even
	 * after currentFuture has moved on.
	 */
	private TaskFuture<V> pausedFuture;
	
	public SequentialTaskGroup()
	{
		super();
	}
	
	public SequentialTaskGroup(Callable<? extends V>... tasks)
	{
		super(tasks);
	}
	
	public SequentialTaskGroup(List<? extends Callable<? extends V>> tasks)
	{
		super(tasks);
	}
	
	public List<V> call() throws InterruptedException, Exception
	{
		setStarted();

		List<V> results = new ArrayList<V>();
		TaskFuture<V> previousFuture = null;
		Iterator<Callable<V>> itr = tasks.iterator();
		
		while(true)
		{
			Callable<V> task = null;
			boolean first = true;
			// pipe runs at least once per round, even when no tasks remain, so it can supply a
			// trailing task. While pipe returns null and tasks remain, the next task is pulled.
			// The loop ends when pipe returns null with none left.
			while((itr.hasNext() && task == null) || first)
			{
				first = false;
				task = itr.hasNext()? itr.next() : null;
				task = pipe(previousFuture, task);
			}
				
			if(task == null)
				break;
			
			// Cancellation is checked both before and after preparing, so a request arriving in
			// between still stops the run before the task starts.
			if(execution.isCancellationRequested(true))
				throw new CancellationException();
			
			StartableTaskFuture<V> future = TaskExecutor.prepare(false, task);

			if(execution.isCancellationRequested(true))
			{
				future.cancel(false);
				future.start(); // started only after being cancelled
				throw new CancellationException();
			}
			
			synchronized(mutex)
			{
				currentFuture = future;
				futures.add(future);
			}
			
			future.start();
				
			V result = future.get();
			synchronized(mutex)
			{
				currentFuture = null;
				completedFutures.add(future);
				results.add(result);
				previousFuture = future;
			}
		}
		
		return results;
	}

	/**
	 * The default passes the next task through unchanged. previousFuture is null for the first
	 * task, and nextTask is null once the list is exhausted.
	 */
	protected Callable<V> pipe(TaskFuture<V> previousFuture, Callable<V> nextTask) throws InterruptedException, CancellationException, Exception
	{
		return nextTask;
	}
	
	@OnCancel
	public void onCancel(boolean mayInterruptIfRunning)
	{
		synchronized(mutex)
		{
			if(currentFuture != null)
				currentFuture.cancel(mayInterruptIfRunning);
		}
	}
	
	@OnPauseStateChanged
	public void onPause()
	{
		synchronized(mutex)
		{
			if(execution.isPauseRequested())
			{
				// A second pause request while already paused is ignored, so only one future is
				// ever held as paused.
				if(pausedFuture == null && currentFuture != null)
				{
					pausedFuture = currentFuture;
					pausedFuture.pause();
				}
			}
			else if(pausedFuture != null)
			{
				pausedFuture.unpause();
				pausedFuture = null;
			}
		}
	}

	@Progress
	public ProgressState getProgress()
	{
		return new SimpleProgressState(calculateProgressFraction());
	}
	
	private Double calculateProgressFraction()
	{
		if(!isStarted())
			return null;

		int count;
		int numComplete;
		TaskFuture<V> future;
		synchronized(mutex)
		{
			count = tasks.size();
			numComplete = completedFutures.size();
			future = currentFuture;
		}
		
		Double currentFraction = null;
		if(future != null)
		{
			if(future.isDone())
			{
				currentFraction = 1D;
			}
			else
			{
					ProgressState progress = future.progress();
					if(progress != null)
						currentFraction = progress.getFractionDone();
			}
		}

		if(count == 0)
			return null;

		// Progress stays unknown until at least one task has finished or the running task reports
		// a fraction.
		if(numComplete == 0 && currentFraction == null)
			return null;

		if(currentFraction == null)
		{
			return ((double)numComplete) / count;
		}
		
		// With 4 tasks, 1 complete and the current one at 0.5, this gives (0.5 + 1) / 4 = 0.375.
		// If the current task's progress is unknown, the result falls back to 1 / 4.
		return (currentFraction + numComplete) / count;
	}
}
