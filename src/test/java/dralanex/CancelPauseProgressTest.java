/*
 * Tests cancelling a task while it runs, with and without an interrupt, and before it starts. It
 * also covers a pause request that takes effect where the task checks its context, and progress
 * read from a Progress method or, lacking one, from whether the task is done.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.annotations.OnCancel;
import net.sourceforge.dralanex.annotations.OnPauseStateChanged;
import net.sourceforge.dralanex.annotations.Progress;
import org.junit.Test;

public class CancelPauseProgressTest {
	
	/**
	 * Sleeps up to the test timeout and turns an interrupt into a CancellationException only when
	 * cancellation was requested, else returns normally.
	 */
	static class Sleeping implements Callable<String> {
		@Context ExecutionContext context;
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Null until the OnCancel method runs; volatile because the test thread reads it and
		 * another thread may write it.
		 */
		volatile Boolean onCancelFlag;
		
		@OnCancel void onCancel(boolean mayInterruptIfRunning) { onCancelFlag = mayInterruptIfRunning; }
		
		public String call() {
			started.countDown();
			try {
				Thread.sleep(Await.SECONDS * 1000);
			} catch (InterruptedException e) {
				if (context.isCancellationRequested())
					throw new CancellationException("interrupted");
			}
			return "not cancelled";
		}
	}
	
	@Test
	public void cancelInterruptsARunningTask() throws Exception {
		Sleeping task = new Sleeping();
		TaskFuture<String> future = TaskExecutor.start(task);
		// Waiting for call to begin makes cancel interrupt the sleep rather than stop the task
		// before it runs.
		assertTrue(task.started.await(Await.SECONDS, SECONDS));
		assertTrue(future.cancel(true));
		// Checked right after cancel returns, so the OnCancel method must have run before cancel
		// returned.
		assertEquals(Boolean.TRUE, task.onCancelFlag);
		try {
			future.get(Await.SECONDS, SECONDS);
			fail();
		} catch (CancellationException expected) {
		}
		assertTrue(future.isCancelled());
		assertFalse(future.cancel(true));
	}
	
	@Test
	public void cancelWithoutInterruptIsSeenByThePollingTask() throws Exception {
		UntilCancelled task = new UntilCancelled();
		TaskFuture<String> future = TaskExecutor.start(task);
		assertTrue(task.started.await(Await.SECONDS, SECONDS));
		assertTrue(future.cancel(false));
		// A second cancel while the task still runs also returns true, yet the count checked below
		// shows OnCancel ran only once.
		assertTrue(future.cancel(false));
		try {
			future.get(Await.SECONDS, SECONDS);
			fail();
		} catch (CancellationException expected) {
			assertEquals("interrupted: false", expected.getMessage());
		}
		assertEquals(1, task.onCancelCalls);
		assertTrue(future.isCancelled());
	}
	
	@Test
	public void aTaskCancelledBeforeItStartsIsNeverCalled() throws Exception {
		UntilCancelled task = new UntilCancelled();
		// With false, start runs the task in the calling thread, so the earlier cancel makes start
		// itself throw.
		StartableTaskFuture<String> future = TaskExecutor.prepare(false, task);
		assertTrue(future.cancel(false));
		try {
			future.start();
			fail();
		} catch (CancellationException expected) {
			assertEquals("task cancelled before it started", expected.getMessage());
		}
		assertTrue(future.isCancelled());
	}
	
	static class Pausable implements Callable<String> {
		@Context ExecutionContext context;
		final CountDownLatch proceed = new CountDownLatch(1);
		final AtomicInteger pauseStateChanges = new AtomicInteger();
		volatile double fraction = 0;
		
		@OnPauseStateChanged void changed() { pauseStateChanges.incrementAndGet(); }
		
		/**
		 * Reads fraction once, so each returned ProgressState reports the value at the moment of
		 * the call.
		 */
		@Progress ProgressState progress() {
			final double now = fraction;
			return () -> now;
		}
		
		public String call() throws InterruptedException {
			fraction = 0.5;
			proceed.await(Await.SECONDS, SECONDS);
			// The pause test expects a pending pause to hold the task in this check until unpause,
			// after which it returns done.
			return context.isCancellationRequested(true) ? "cancelled" : "done";
		}
	}
	
	@Test
	public void pausedTaskWaitsUntilUnpaused() throws Exception {
		Pausable task = new Pausable();
		TaskFuture<String> future = TaskExecutor.start(task);
		assertTrue(future.pause());
		assertTrue(future.isPauseRequested());
		// Requested but not yet paused: the task is blocked on proceed and has not reached its
		// context check.
		assertFalse(future.isPaused());
		assertEquals(1, task.pauseStateChanges.get());
		
		task.proceed.countDown();
		Await.until(future::isPaused);
		assertFalse(future.isDone());
		assertTrue(future.unpause());
		assertFalse(future.unpause());
		assertEquals("done", future.get(Await.SECONDS, SECONDS));
		// Two changes, one for the pause and one for the unpause; the second unpause returned
		// false and added none.
		assertEquals(2, task.pauseStateChanges.get());
		assertFalse(future.isPauseRequested());
		assertFalse(future.isPaused());
		assertFalse(future.pause());
	}
	
	@Test
	public void progressComesFromTheTaskOrFromItsState() throws Exception {
		Pausable task = new Pausable();
		TaskFuture<String> future = TaskExecutor.start(task);
		Await.until(() -> future.progress().getFractionDone() == 0.5);
		task.proceed.countDown();
		future.get(Await.SECONDS, SECONDS);
		
		CountDownLatch release = new CountDownLatch(1);
		TaskFuture<Boolean> plain = TaskExecutor.start(() -> release.await(Await.SECONDS, SECONDS));
		// The lambda has no Progress method, so the fraction is null while it runs and 1.0 once
		// done.
		assertNull(plain.progress().getFractionDone());
		release.countDown();
		plain.get(Await.SECONDS, SECONDS);
		assertEquals(1.0, plain.progress().getFractionDone(), 0);
	}
}
