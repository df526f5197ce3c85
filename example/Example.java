/*
 * Counts the words of three sentences with the task library: one started task read with a blocking
 * get, one whose outcome a listener prints, and a parallel group of three counts whose future's
 * result is printed. The main thread waits on a latch that the listener releases. This makes the
 * listener's line appear before the group starts, unless ten seconds pass first.
 */
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sourceforge.dralanex.TaskCancellationRequestEvent;
import net.sourceforge.dralanex.TaskEvent;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.TaskListener;
import net.sourceforge.dralanex.utils.ParallelTaskGroup;

/**
 * Counts the words of a few sentences as a user of the library would: one task on its own, one
 * with a listener, and a parallel group. Run it against the built classes:
 * java -cp target/classes example/Example.java
 */
public class Example {
    static class WordCount implements Callable<Integer> {
        private final String sentence;

        WordCount(String sentence) {
            this.sentence = sentence;
        }

        public Integer call() {
            // Trimming first stops a leading space from yielding an empty first token; splitting
            // on runs of whitespace then turns " the quick  fox" into the three tokens the, quick
            // and fox. A blank sentence yields one, from the single empty token.
            return sentence.trim().split("\\s+").length;
        }
    }

    public static void main(String[] args) throws Exception {
        TaskFuture<Integer> single = TaskExecutor.start(new WordCount("the quick brown fox"));
        System.out.println(single.taskName() + ": " + single.get() + " words");

        final CountDownLatch told = new CountDownLatch(1);
        TaskFuture<Integer> listened = TaskExecutor.start(new WordCount("jumps over the lazy dog"));
        // Passing true makes the listener hear of a completion that was queued before it was
        // added, so the latch is released even if the task finishes first.
        listened.addListener(new TaskListener<Integer>() {
            public void taskCompleted(TaskEvent<Integer> event) {
                try {
                    System.out.println("listener: " + event.getFuture().taskName() + " completed with " + event.getFuture().get() + " words");
                } catch (Exception e) {
                    // Reached when get throws, so a failing task still counts the latch down.
                    System.out.println("listener: " + event.getFuture().taskName() + " failed: " + e);
                }
                told.countDown();
            }

            public void cancellationRequested(TaskCancellationRequestEvent<Integer> event) {
                System.out.println("listener: cancellation requested for " + event.getFuture().taskName());
            }
        }, true);
        // The result of await is ignored: after ten seconds the program goes on without the
        // listener's line.
        told.await(10, TimeUnit.SECONDS);

        ParallelTaskGroup<Integer> group = new ParallelTaskGroup<Integer>(Arrays.asList(
            new WordCount("one"), new WordCount("one two"), new WordCount("one two three")));
        System.out.println("parallel group: " + TaskExecutor.start(group).get() + " words");
    }
}
