/*
 * Runs every collected task concurrently and returns their results in the order the tasks were
 * added. call prepares all futures first, then starts each one and registers it with a TaskBarrier
 * under mutex. It drains the barrier to record completions in finish order, and finally collects
 * each result. The cancel, pause and progress callbacks work under mutex, cancel through the
 * barrier and the other two over the futures list.
 */
package net.sourceforge.dralanex.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.Init;
import net.sourceforge.dralanex.annotations.OnCancel;
import net.sourceforge.dralanex.annotations.OnPauseStateChanged;
import net.sourceforge.dralanex.annotations.Progress;

public class ParallelTaskGroup<V> extends AbstractTaskGroup<V> implements Callable<List<V>>
{
	private TaskBarrier<V> barrier;
	
	public ParallelTaskGroup()
	{
		super();
	}
	
	public ParallelTaskGroup(Callable<? extends V>... tasks)
	{
		super(tasks);
	}
	
	public ParallelTaskGroup(List<? extends Callable<? extends V>> tasks)
	{
		super(tasks);
	}
	
	@Override
	@Init
	protected void init()
	{
		super.init();
		barrier = new TaskBarrier<V>();
	}
	
	public List<V> call() throws InterruptedException, Exception
	{
		setStarted();
		
		List<StartableTaskFuture<V>> startableFutures = new ArrayList<StartableTaskFuture<V>>();
		for(Callable<V> task : tasks)
		{
			StartableTaskFuture<V> future = TaskExecutor.prepare(true, task);
			startableFutures.add(future);
		}
		
		// Starting and listing each future under mutex means the pause and progress callbacks
		// never see a future that is started but not yet listed.
		synchronized(mutex)
		{
			for(StartableTaskFuture<V> startableFuture : startableFutures)
			{
				TaskFuture<V> future = startableFuture.start();
				futures.add(future);
				barrier.submit(future);
			}
		}
		
		// take blocks until a submitted future finishes, so completedFutures grows in finish
		// order, not submission order.
		while(!barrier.isEmpty())
		{
			TaskFuture<V> completedFuture = barrier.take();
			synchronized(mutex)
			{
				completedFutures.add(completedFuture);
			}
		}
		
		List<V> results = new ArrayList<V>();
		// Results are read from the prepared futures in submission order, so the returned list
		// lines up with the tasks list.
		for(StartableTaskFuture<V> future : startableFutures)
		{
			V result = future.get();
			synchronized(mutex)
			{
				results.add(result);
			}
		}
		
		return results;
	}
	
	@OnCancel
	public void onCancel(boolean mayInterruptIfRunning)
	{
		synchronized(mutex)
		{
			barrier.cancelRemainingTasks(mayInterruptIfRunning);
		}
	}
	
	@OnPauseStateChanged
	public void onPause()
	{
		synchronized(mutex)
		{
			// The context's current pause request is applied to every started future, pausing or
			// unpausing them all.
			if(execution.isPauseRequested())
			{
				for(TaskFuture<V> future : futures)
				{
					future.pause();
				}
			}
			else
			{
				for(TaskFuture<V> future : futures)
				{
					future.unpause();
				}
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
		Double totalFraction = null;
		int count = 0;
		if(!isStarted())
			return null;
		
		synchronized(mutex)
		{
			for(TaskFuture<V> future : futures)
			{
				Double taskFraction;
				if(future.isDone())
				{
					taskFraction = 1D;
				}
				else
				{
					ProgressState progress = future.progress();
					taskFraction = progress == null ? null : progress.getFractionDone();
				}
				
				// A future with unknown progress is skipped in the sum but still counted below.
				if(taskFraction != null)
				{
					if(totalFraction == null)
						totalFraction = 0D;
					
					totalFraction += taskFraction;
				}
				
				++count;
			}
		}
		
		// This is an average over all futures. With three futures, one done, one at 0.5 and one
		// unknown, the result is (1 + 0.5) / 3 = 0.5. The result is null when no future reports a
		// fraction.
		return count == 0 || totalFraction == null? null : totalFraction / count;
	}
}
