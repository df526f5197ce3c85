/*
 * Tests how TaskExecutor runs a Callable and reports on it through the returned future. start runs
 * the task on its own thread; the future then gives its name, thread, timings and result, and lets
 * its exceptions out through get. prepare returns a StartableTaskFuture that does nothing until
 * start is called. Its boolean picks whether start runs the task on another thread or in the
 * caller's own thread.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import org.junit.Test;

public class TaskExecutorTest {
	
	/**
	 * Returns the thread it ran on, so the test can compare it with the test thread and with
	 * future.thread(). The 100 ms sleep keeps it running long enough for a 1 ms get to time out.
	 */
	static class Sleeper implements Callable<Thread> {
		public Thread call() throws InterruptedException {
			Thread.sleep(100);
			return Thread.currentThread();
		}
	}
	
	@Test
	public void startRunsTheTaskInItsOwnThread() throws Exception {
		TaskFuture<Thread> future = TaskExecutor.start(new Sleeper());
		try {
			future.get(1, MILLISECONDS);
			fail("a running task must time out");
		} catch (TimeoutException expected) {
		}
		assertFalse(future.isDone());
		// The name must be the callable's simple class name, a dash and one or more digits.
		assertTrue(future.taskName(), future.taskName().matches("Sleeper-\\d+"));
		
		Thread thread = future.get(Await.SECONDS, SECONDS);
		assertNotSame(Thread.currentThread(), thread);
		assertSame(thread, future.thread());
		assertTrue(future.isDone());
		// age must cover the task's 100 ms sleep, and after a further 20 ms wait
		// millisecondsSinceCompleted must be at least 20.
		assertTrue(future.age() >= 100);
		Thread.sleep(20);
		assertTrue(future.millisecondsSinceCompleted() >= 20);
	}
	
	@Test
	public void checkedExceptionsComeBackWrappedAndRuntimeExceptionsAsThemselves() throws Exception {
		final IOException checked = new IOException("checked");
		try {
			// A checked exception from the task comes out of get wrapped in ExecutionException
			// with the same instance as its cause.
			TaskExecutor.start(() -> { throw checked; }).get(Await.SECONDS, SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertSame(checked, e.getCause());
		}
		final IllegalStateException unchecked = new IllegalStateException("unchecked");
		try {
			// An unchecked exception from the task is rethrown by get as the same instance, not
			// wrapped.
			TaskExecutor.start(() -> { throw unchecked; }).get(Await.SECONDS, SECONDS);
			fail();
		} catch (IllegalStateException e) {
			assertSame(unchecked, e);
		}
	}
	
	@Test
	public void preparedTaskRunsOnlyWhenStarted() throws Exception {
		final AtomicReference<Thread> ran = new AtomicReference<Thread>();
		Callable<String> task = () -> { ran.set(Thread.currentThread()); return "ran"; };
		
		StartableTaskFuture<String> later = TaskExecutor.prepare(true, task);
		// The 50 ms wait would give an eagerly started task time to run, so a null here shows
		// prepare alone never called it.
		Thread.sleep(50);
		assertNull(ran.get());
		assertFalse(later.isDone());
		assertEquals("ran", later.start().get(Await.SECONDS, SECONDS));
		assertNotSame(Thread.currentThread(), ran.get());
		
		StartableTaskFuture<String> here = TaskExecutor.prepare(false, task);
		TaskFuture<String> started = here.start();
		// With false, start runs the task on the calling thread and returns a future that is
		// already done.
		assertSame(Thread.currentThread(), ran.get());
		assertTrue(started.isDone());
		assertEquals("ran", started.get());
	}
	
	@Test
	public void synchronousStartThrowsWhatTheTaskThrows() throws Exception {
		final IOException checked = new IOException("checked");
		StartableTaskFuture<String> here = TaskExecutor.prepare(false, () -> { throw checked; });
		try {
			// A synchronous start throws the task's checked exception wrapped in
			// ExecutionException, and the future still counts as done.
			here.start();
			fail();
		} catch (ExecutionException e) {
			assertSame(checked, e.getCause());
		}
		assertTrue(here.isDone());
	}
}
