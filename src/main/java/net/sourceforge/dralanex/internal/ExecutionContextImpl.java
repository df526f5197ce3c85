/*
 * Adapts an ExecutionState to the public ExecutionContext interface, and each interface method
 * forwards directly to the wrapped state. The state is set only in the constructor, so one context
 * always reflects the same task.
 */
package net.sourceforge.dralanex.internal;

import net.sourceforge.dralanex.ExecutionContext;

class ExecutionContextImpl<V> implements ExecutionContext {
    /**
     * Holds all cancel, pause, completion and timing data; this class keeps none of its own.
     */
    private ExecutionState<V> executionState;
    
    public ExecutionContextImpl(ExecutionState<V> executionState) {
        this.executionState = executionState;
    }
    
    /**
     * Gives subclasses and package code the full state behind the narrow public view.
     */
    protected ExecutionState<V> getExecutionState() {
        return executionState;
    }

    @Override
    public Thread getThread() {
        return executionState.getThread();
    }

    @Override
    public boolean isCancellationRequested() {
        return executionState.isCancellationRequested();
    }

    @Override
    public boolean isCancelled() {
        return executionState.isCancelled();
    }

    @Override
    public boolean isDone() {
        return executionState.isDone();
    }

    @Override
    public long getAge() {
        return executionState.getAge();
    }

    @Override
    public long getMillisecondsSinceCompleted() {
        return executionState.getMillisecondsSinceCompleted();
    }

    @Override
    public boolean isCancellationRequested(final boolean allowPause) throws InterruptedException {
        return executionState.isCancellationRequested(allowPause);
    }

    @Override
    public boolean isPauseRequested() {
        return executionState.isPauseRequested();
    }

    /**
     * Maps the interface's waitWhilePaused onto waitWhileTaskPaused; any InterruptedException
     * passes straight up to the calling task.
     */
    @Override
    public void waitWhilePaused() throws InterruptedException {
        executionState.waitWhileTaskPaused();
    }
}
