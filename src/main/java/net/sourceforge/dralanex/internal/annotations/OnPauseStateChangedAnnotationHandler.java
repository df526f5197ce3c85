/*
 * Validates and runs a task class's @OnPauseStateChanged methods. The constructor collects them
 * with a SUPER_FIRST finder and throws RejectedExecutionException if any method takes an argument
 * or declares a checked exception. invoke calls each validated method on the given task, in the
 * order the finder returned them, with no arguments.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.OnPauseStateChanged;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class OnPauseStateChangedAnnotationHandler {
	
	/**
	 * Validated methods in finder order; each takes no arguments and declares no checked
	 * exception.
	 */
	private List<AnnotationEntry<OnPauseStateChanged>> entries;
	
	public OnPauseStateChangedAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		AnnotationFinder<OnPauseStateChanged> finder = new AnnotationFinder<OnPauseStateChanged>(OnPauseStateChanged.class);
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
		List<AnnotationEntry<OnPauseStateChanged>> entries = finder.given(taskClass);
		
		//@OnPauseStateChanged must not have any arguments
		for (AnnotationEntry<OnPauseStateChanged> entry : entries){
			Method method = entry.method();
			Class<?>[] paramTypes = method.getParameterTypes();
			// Any parameter at all causes rejection; the whole class fails on the first offending
			// method.
			if (paramTypes.length == 0) {
				continue;
			} else {
				throw new RejectedExecutionException("Methods annotated with @OnPauseStateChanged may not take any arguments: " + method);
			}
		}
		
		//@OnPauseStateChanged must not throw any checked exceptions
		for (AnnotationEntry<OnPauseStateChanged> entry : entries){
			Method method = entry.method();
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				// Since checked exceptions are rejected here, invoke expects only Error or
				// RuntimeException from the methods themselves.
				if (ExceptionHelper.isCheckedException(exceptionType)) {
					throw new RejectedExecutionException("Methods annotated with @OnPauseStateChanged may not throw any checked exceptions: " + method);
				}
			}
		}

		this.entries = entries;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void invoke(Object task) throws RuntimeException {
		for (AnnotationEntry entry : entries){
			Method method = entry.method();
			try {
				// Makes private or package-private callbacks invocable.
				method.setAccessible(true);
				method.invoke(task);

			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// The method's own Error or RuntimeException propagates as is, and any other cause
				// is wrapped. A throw leaves the loop, so the later callbacks are skipped.
				if (e.getCause() instanceof Error) {
					throw (Error)e.getCause();
				} else if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException)e.getCause();
				} else {
					throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
