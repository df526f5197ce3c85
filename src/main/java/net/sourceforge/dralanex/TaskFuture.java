package net.sourceforge.dralanex;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Future with pause control, progress and listeners; pausing is tracked separately from
 * cancellation.
 */
public interface TaskFuture<V> extends Future<V> {
    // The task associated with this TaskFuture
    public Callable<V> task();
    
    public Thread thread();
    
    public String taskName();
    public ProgressState progress();
    
    // Below controls the pause state, which is independent of the cancel state.
    
    public boolean pause(); // sets the "pause state" to true
    public boolean unpause(); // sets the "pause state" to false
    
    public boolean isPauseRequested();
    public boolean isPaused();
    
    public long age(); // the amount of time that the thread has been running, in milliseconds
    
    // The amount of time that has passed since the future's result was made available, in milliseconds.
    public long millisecondsSinceCompleted();
    
    public void addListener(TaskListener<? super V> listener);
    /**
     * The flag controls notification when the task has already completed before registration.
     */
    public void addListener(TaskListener<? super V> listener, boolean notifyIfAlreadyCompleted);
    public void removeListener(TaskListener<? super V> listener);
    
}
