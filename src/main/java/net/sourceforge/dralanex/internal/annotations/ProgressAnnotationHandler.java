/*
 * Checks once per task class that there is a single valid @Progress method, then calls it
 * reflectively on task instances to read their ProgressState. The constructor asks a shared
 * AnnotationFinder for every @Progress entry. It rejects the class with a
 * RejectedExecutionException unless there is at most one entry, which takes no arguments, returns
 * a ProgressState and declares no checked exceptions. The accepted entry is kept for getProgress,
 * which returns null when none exists.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.annotations.Progress;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

/**
 * Assists by keeping a handle to the annotated method.  Also performs sanity checks upon instantiation.
 */
@SuppressWarnings("unchecked")
public class ProgressAnnotationHandler {
    private AnnotationEntry<Progress> entry;
    private static final AnnotationFinder<Progress> finder =
        new AnnotationFinder<Progress>(Progress.class);

    static {
        // Subclass members are listed before those of superclasses and interfaces; the order
        // matters little here because more than one entry is rejected anyway.
        finder.setInheritanceSupport(InheritanceSupportType.SUB_FIRST);
    }

    public ProgressAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
        // A Method declared in a subclass never equals one declared in its superclass, so an
        // annotated override of an annotated superclass method yields two entries and is rejected
        // below.
        List<AnnotationEntry<Progress>> entries = finder.given(taskClass);
        
        // make sure we only have one
        if (entries.size() > 1) {
            throw new RejectedExecutionException("Found multiple methods annotated " +
                "with @Progress, must be only one: " + entries.toString());
        }
        
        // make sure it takes required parameter list
        for (AnnotationEntry<Progress> entry: entries) {
            Method method = entry.method();
            if (method.getParameterTypes().length != 0) {
                throw new RejectedExecutionException("Methods annotated with @Progress " +
                    "must take no arguments: " + method);
            }
        }

        // make sure it returns required return type
        for (AnnotationEntry<Progress> entry: entries) {
            Method method = entry.method();
            if (method.getReturnType() == null || method.getReturnType() == Void.class) {
                throw new RejectedExecutionException("Methods annotated with @Progress " +
                    "must return a ProgressState: " + method);
            }
            // Requires the declared return type to be ProgressState or a subtype, so the cast in
            // getProgress cannot fail for a value the method returns.
            if (!ProgressState.class.isAssignableFrom(method.getReturnType())) {
                throw new RejectedExecutionException("Methods annotated with @Progress " +
                    "must return a ProgressState: " + method);
            }
        }

        // make sure it doesn't throw checked exceptions
        for (AnnotationEntry<Progress> entry: entries) {
            Method method = entry.method();
            
            for (Class<?> type: method.getExceptionTypes()) {
                // With checked exceptions ruled out here, the exceptions getProgress expects from
                // the call are unchecked ones, which it rethrows unwrapped.
                if (ExceptionHelper.isCheckedException(type)) {
                    throw new RejectedExecutionException("Methods annotated with @Progress " +
                        "may not throw any checked exceptions: " + method);
                }
            }
        }

        // record state
        if (entries.size() >= 1) {
            // Reached only with zero or one entry, since more than one was rejected above.
            this.entry = entries.get(0);
        }
    }

    public boolean isReadable() {
        return entry != null;
    }

    /**
     * The task must be an instance of the class that declares the recorded method, or invoke
     * throws IllegalArgumentException, which is wrapped below.
     */
    public ProgressState getProgress(Object task) {
        if (this.entry == null) {
            return null;
        }
        
        Method method = this.entry.method();
        try {
            // Lets non-public annotated methods, which the finder also returns, be invoked; it is
            // repeated on every call.
            method.setAccessible(true);
            return (ProgressState)method.invoke(task);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Error invoking " + method + " on object of type " +
                task.getClass().getName() + ": " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error invoking " + method + " on object of type " +
                task.getClass().getName() + ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // Errors and runtime exceptions thrown by the progress method itself are rethrown as
            // they are, so callers see the original exception instead of the reflective wrapper.
            if (e.getCause() instanceof Error) {
                throw (Error)e.getCause();
            }

            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }

            // Any other cause is wrapped in an unchecked exception that keeps the
            // InvocationTargetException as its cause.
            throw new RuntimeException(
                "Error invoking " + method + " on object of type " +
                    task.getClass().getName() + ": " + e.getMessage(), e);
        }
    }
}
