/*
 * Tests TaskBarrier, which accepts tasks or futures, hands the futures back through take and poll
 * in the order they finish, and cancels what remains on request. An empty barrier yields null.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.utils.TaskBarrier;
import org.junit.Test;

public class TaskBarrierTest {
	
	@Test
	public void takeHandsFuturesBackInTheOrderTheyFinish() throws Exception {
		TaskBarrier<Integer> barrier = new TaskBarrier<Integer>();
		assertNull(barrier.take());
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch second = new CountDownLatch(1);
		// Submitted in the order 2, 1, done; the latches, not the order, decide which finishes
		// first.
		barrier.submit(() -> { second.await(Await.SECONDS, SECONDS); return 2; });
		barrier.submit(() -> { first.await(Await.SECONDS, SECONDS); return 1; });
		TaskFuture<Integer> done = TaskExecutor.start(() -> 0);
		done.get(Await.SECONDS, SECONDS);
		barrier.submit(done);
		assertEquals(3, barrier.size());
		
		// The future that was already complete when submitted comes out first.
		assertSame(done, barrier.take());
		first.countDown();
		assertEquals(Integer.valueOf(1), barrier.take().get());
		// Nothing else has finished, so poll returns null without waiting.
		assertNull(barrier.poll());
		second.countDown();
		assertEquals(Integer.valueOf(2), barrier.take().get());
		assertTrue(barrier.isEmpty());
		assertEquals(0, barrier.size());
		assertNull(barrier.take());
	}
	
	@Test
	public void aFutureSweptBySubmitIsHandedOutOnce() throws Exception {
		TaskBarrier<String> barrier = new TaskBarrier<String>();
		CountDownLatch finish = new CountDownLatch(1);
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch delivered = new CountDownLatch(1);
		TaskFuture<String> future = TaskExecutor.start(() -> { finish.await(Await.SECONDS, SECONDS); return "done"; });
		// the first listener holds the completion until submit has swept the future
		future.addListener(new ListenerTest.Recorder() {
			public void taskCompleted(TaskEvent<Object> event) {
				held.countDown();
				try { release.await(Await.SECONDS, SECONDS); } catch (InterruptedException e) {}
			}
		});
		barrier.submit(future);
		future.addListener(new ListenerTest.Recorder() {
			public void taskCompleted(TaskEvent<Object> event) { delivered.countDown(); }
		});
		finish.countDown();
		assertTrue(held.await(Await.SECONDS, SECONDS));
		// Submitting again while the first listener still holds the completion; the test expects
		// the finished future to be handed out exactly once.
		barrier.submit(new UntilCancelled());
		release.countDown();
		assertTrue(delivered.await(Await.SECONDS, SECONDS));
		// Two entries: the swept future and the UntilCancelled task, which is still pending and
		// makes the next poll return null.
		assertEquals(2, barrier.size());
		assertSame(future, barrier.poll());
		assertNull(barrier.poll());
		// Cancels the pending task so it does not outlive the test.
		barrier.cancelRemainingTasks(false);
	}
	
	@Test
	public void pollWithATimeoutThrowsWhenNothingCompletes() throws Exception {
		TaskBarrier<Boolean> barrier = new TaskBarrier<Boolean>();
		// An empty barrier returns null at once even with a timeout.
		assertNull(barrier.poll(1, MILLISECONDS));
		CountDownLatch release = new CountDownLatch(1);
		barrier.submit(() -> release.await(Await.SECONDS, SECONDS));
		try {
			barrier.poll(10, MILLISECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
		try {
			// A zero timeout with no unit also ends in TimeoutException while the task is pending.
			barrier.poll(0, null);
			fail();
		} catch (TimeoutException expected) {
		}
		release.countDown();
		assertEquals(Boolean.TRUE, barrier.poll(Await.SECONDS, SECONDS).get());
	}
	
	@Test
	public void cancelRemainingTasksCancelsThePendingOnes() throws Exception {
		TaskBarrier<String> barrier = new TaskBarrier<String>();
		barrier.submit(new UntilCancelled());
		barrier.cancelRemainingTasks(false);
		// The cancelled task's future is handed back like a finished one, leaving the barrier
		// empty.
		assertTrue(barrier.poll(Await.SECONDS, SECONDS).isCancelled());
		assertTrue(barrier.isEmpty());
	}
}
