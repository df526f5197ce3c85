/*
 * Tests ParallelTaskGroup and SequentialTaskGroup. Each is a Callable that, when started through
 * TaskExecutor, returns a list of its tasks' results in the order the tasks were added. The
 * parallel group runs all tasks at once, and its getCompleted lists their futures in finishing
 * order. The sequential group runs one task at a time, and its overridable pipe hook may swap the
 * next task or add one after the last. Both pass pause, unpause and cancel from the group's future
 * to their unfinished task futures. Both report progress as the fraction of tasks completed.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.utils.ParallelTaskGroup;
import net.sourceforge.dralanex.utils.SequentialTaskGroup;
import org.junit.Test;

public class TaskGroupsTest {
	
	@Test
	public void parallelGroupRunsItsTasksAtOnceAndGivesResultsInTheOrderAdded() throws Exception {
		final CountDownLatch allRunning = new CountDownLatch(3);
		final List<Integer> finished = new CopyOnWriteArrayList<Integer>();
		ParallelTaskGroup<Integer> group = new ParallelTaskGroup<Integer>();
		for (int i = 0; i < 3; i++) {
			final int n = i;
			group.add(() -> {
				allRunning.countDown();
				// Each task waits until all three have counted down, so the test only passes if
				// the group runs them at the same time; run one by one, the first await would time
				// out.
				assertTrue(allRunning.await(Await.SECONDS, SECONDS));
				// Sleeps of 150, 100 and 50 ms for n = 0, 1 and 2 make them finish in reverse
				// order: 2, 1, 0.
				Thread.sleep(50 * (3 - n));
				finished.add(n);
				return n * 10;
			});
		}
		TaskFuture<List<Integer>> future = TaskExecutor.start(group);
		assertEquals(Arrays.asList(0, 10, 20), future.get(Await.SECONDS, SECONDS));
		assertEquals(Arrays.asList(2, 1, 0), finished);
		assertEquals(3, group.getFutures().size());
		// getCompleted follows finishing order, giving 20, 10, 0, while the result list keeps the
		// order the tasks were added.
		assertEquals(Arrays.asList(20, 10, 0), Arrays.asList(group.getCompleted().get(0).get(), group.getCompleted().get(1).get(), group.getCompleted().get(2).get()));
		assertEquals(1.0, future.progress().getFractionDone(), 0);
	}
	
	@Test
	public void parallelGroupPassesPauseAndCancelToItsTasks() throws Exception {
		ParallelTaskGroup<String> group = new ParallelTaskGroup<String>(() -> "quick", new UntilCancelled(), new UntilCancelled());
		TaskFuture<List<String>> future = TaskExecutor.start(group);
		// The quick task finishes at once while both UntilCancelled tasks keep polling, so one of
		// three is done.
		Await.until(() -> group.getCompleted().size() == 1);
		assertEquals(1.0 / 3, future.progress().getFractionDone(), 1e-9);
		
		future.pause();
		// Only the two still-running tasks are checked; the finished first one is skipped.
		for (TaskFuture<String> task : group.getFutures().subList(1, 3))
			assertTrue(task.isPauseRequested());
		future.unpause();
		for (TaskFuture<String> task : group.getFutures())
			assertFalse(task.isPauseRequested());
		
		future.cancel(false);
		try {
			future.get(Await.SECONDS, SECONDS);
			fail();
		} catch (CancellationException expected) {
		}
		assertTrue(future.isCancelled());
		// Cancelling reaches only unfinished tasks, so the completed first one is not marked
		// cancelled.
		assertFalse(group.getFutures().get(0).isCancelled());
		assertTrue(group.getFutures().get(1).isCancelled());
		assertTrue(group.getFutures().get(2).isCancelled());
	}
	
	@Test
	public void sequentialGroupRunsItsTasksOneAfterAnother() throws Exception {
		final List<String> log = new CopyOnWriteArrayList<String>();
		SequentialTaskGroup<Integer> group = new SequentialTaskGroup<Integer>();
		for (int i = 0; i < 3; i++) {
			final int n = i;
			group.add(() -> {
				log.add("start " + n);
				// Sleeps of 90, 60 and 30 ms would reverse the end order if the tasks overlapped,
				// so the log shows each starts only after the previous one ends.
				Thread.sleep(30 * (3 - n));
				log.add("end " + n);
				return n;
			});
		}
		assertEquals(Arrays.asList(0, 1, 2), TaskExecutor.start(group).get(Await.SECONDS, SECONDS));
		assertEquals(Arrays.asList("start 0", "end 0", "start 1", "end 1", "start 2", "end 2"), log);
		assertEquals(3, group.getCompleted().size());
	}
	
	@Test
	public void pipeMayReplaceATaskOrAddOneAfterTheLast() throws Exception {
		final Callable<Integer> replaced = () -> -1;
		SequentialTaskGroup<Integer> group = new SequentialTaskGroup<Integer>(() -> 1, replaced) {
			// The first task gives 1, then replaced is swapped for a task giving 2. With no next
			// task and a previous result of 2, a task giving 3 is added. After 3, nextTask is
			// returned as null, which ends the group at [1, 2, 3].
			protected Callable<Integer> pipe(TaskFuture<Integer> previousFuture, Callable<Integer> nextTask) throws Exception {
				if (nextTask == replaced) {
					final int previous = previousFuture.get();
					return () -> previous + 1;
				}
				if (nextTask == null && previousFuture.get() == 2)
					return () -> 3;
				return nextTask;
			}
		};
		assertEquals(Arrays.asList(1, 2, 3), TaskExecutor.start(group).get(Await.SECONDS, SECONDS));
	}
	
	@Test
	public void sequentialGroupPassesPauseAndCancelToTheCurrentTask() throws Exception {
		final CountDownLatch lastRan = new CountDownLatch(1);
		SequentialTaskGroup<String> group = new SequentialTaskGroup<String>(() -> "quick", new UntilCancelled(), () -> {
			lastRan.countDown();
			return "last";
		});
		TaskFuture<List<String>> future = TaskExecutor.start(group);
		// getFutures grows as tasks start, so a size of 2 means the second task is running and
		// only the first is done, giving 1/3.
		Await.until(() -> group.getFutures().size() == 2);
		assertEquals(1.0 / 3, future.progress().getFractionDone(), 1e-9);
		TaskFuture<String> current = group.getFutures().get(1);
		
		future.pause();
		assertTrue(current.isPauseRequested());
		future.unpause();
		assertFalse(current.isPauseRequested());
		
		future.cancel(false);
		try {
			future.get(Await.SECONDS, SECONDS);
			fail();
		} catch (CancellationException expected) {
		}
		assertTrue(current.isCancelled());
		// Cancelling while the second task runs stops the group before the third task, whose latch
		// is never counted down.
		assertEquals(1, lastRan.getCount());
	}
}
