/*
 * Lets a running task look up its thread, poll for cancel and pause requests, wait out a pause,
 * and read its timing.
 */
package net.sourceforge.dralanex;

public interface ExecutionContext {
    Thread getThread();
    boolean isCancellationRequested();
    boolean isCancellationRequested(boolean allowPause) throws InterruptedException;
    boolean isPauseRequested();
    void waitWhilePaused() throws InterruptedException;
    boolean isCancelled();
    boolean isDone();
    long getAge();
    long getMillisecondsSinceCompleted();
}
