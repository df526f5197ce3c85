/*
 * Checks listener delivery: a cancellation request and then the completion reach a listener, a
 * listener added after completion hears of it once only if it asks, and a removed listener hears
 * nothing. Events arrive on other threads, so the tests poll with Await.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import net.sourceforge.dralanex.TaskCancellationRequestEvent;
import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;
import org.junit.Test;

public class ListenerTest {
	
	static class Recorder implements TaskListener<Object> {
		/**
		 * Copy-on-write because notifier threads add events while the test reads the lists.
		 */
		final List<TaskEvent<Object>> completed = new CopyOnWriteArrayList<TaskEvent<Object>>();
		final List<TaskCancellationRequestEvent<Object>> cancellations = new CopyOnWriteArrayList<TaskCancellationRequestEvent<Object>>();
		
		public void taskCompleted(TaskEvent<Object> event) { completed.add(event); }
		public void cancellationRequested(TaskCancellationRequestEvent<Object> event) { cancellations.add(event); }
	}
	
	@Test
	public void listenersHearOfCompletionAndCancellationRequests() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		TaskFuture<Object> future = TaskExecutor.start(() -> release.await(Await.SECONDS, SECONDS));
		Recorder recorder = new Recorder();
		future.addListener(recorder);
		
		future.cancel(true);
		Await.until(() -> recorder.cancellations.size() == 1);
		// The request event carries the true passed to cancel and the same future the test holds.
		assertTrue(recorder.cancellations.get(0).isInterrupted());
		assertSame(future, recorder.cancellations.get(0).getFuture());
		
		Await.until(() -> recorder.completed.size() == 1);
		assertSame(future, recorder.completed.get(0).getFuture());
	}
	
	@Test
	public void aListenerAddedToADoneTaskIsToldOnceIfAsked() throws Exception {
		TaskFuture<Object> future = TaskExecutor.start(() -> "done");
		future.get(Await.SECONDS, SECONDS);
		Recorder asked = new Recorder();
		Recorder notAsked = new Recorder();
		// The completion is already queued, so the asked listener is told at once and the other is
		// dropped rather than added.
		future.addListener(asked, true);
		future.addListener(notAsked, false);
		Await.until(() -> asked.completed.size() == 1);
		assertSame(future, asked.completed.get(0).getFuture());
		
		Recorder later = new Recorder();
		future.addListener(later, true);
		Await.until(() -> later.completed.size() == 1);
		// The pause gives a repeated delivery time to show before the counts are checked.
		Thread.sleep(100);
		assertEquals(1, asked.completed.size());
		assertEquals(1, later.completed.size());
		assertEquals(0, notAsked.completed.size());
	}
	
	@Test
	public void aRemovedListenerHearsNothing() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		TaskFuture<Object> future = TaskExecutor.start(() -> release.await(Await.SECONDS, SECONDS));
		Recorder removed = new Recorder();
		Recorder kept = new Recorder();
		future.addListener(removed);
		future.addListener(kept);
		// Removed before release, so it is gone from the list when the completion is delivered.
		future.removeListener(removed);
		release.countDown();
		Await.until(() -> kept.completed.size() == 1);
		assertTrue(removed.completed.isEmpty());
	}
}
