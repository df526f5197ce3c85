/*
 * Validates and runs a task class's @Init methods. The constructor collects them with a
 * SUPER_FIRST finder. It rejects, with RejectedExecutionException, any method that takes
 * parameters or declares a checked exception that is not assignable to RejectedExecutionException.
 * invoke then calls each method on the task in list order and lets the method's own failure
 * propagate.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.Init;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class InitAnnotationHandler {
	
	private List<AnnotationEntry<Init>> entries;
	
	public InitAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		AnnotationFinder<Init> finder = new AnnotationFinder<Init>(Init.class);
		// SUPER_FIRST ordering, so a base class is initialised before its subclasses.
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
		List<AnnotationEntry<Init>> entries = finder.given(taskClass);
		
		//@Init must not have any arguments
		for (AnnotationEntry<Init> entry : entries){
			Method method = entry.method();
			// Parameter checks cover every method before exception checks begin, so this message
			// wins when a method breaks both rules.
			if (method.getParameterTypes().length != 0){
				throw new RejectedExecutionException("Methods annotated with @Init must take no arguments: " + method);
			}
		}
		
		//@Init should throw only RejectedExecutionException
		for (AnnotationEntry<Init> entry : entries){
			Method method = entry.method();
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				if (ExceptionHelper.isCheckedException(exceptionType)) {
					// Checked exception types that are not assignable to
					// RejectedExecutionException cause rejection of the whole class.
					if (!RejectedExecutionException.class.isAssignableFrom(exceptionType)) {
						throw new RejectedExecutionException("Methods annotated with @Init may only throw RejectedExecutionException: " + method);
					}
				}
			}
		}
		
		this.entries = entries;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void invoke(Object task) throws RejectedExecutionException, RuntimeException, Error {
		for (AnnotationEntry entry : entries){
			Method method = entry.method();
			try {
				// Allows non-public @Init methods to be invoked.
				method.setAccessible(true);
				method.invoke(task);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// RejectedExecutionException is a RuntimeException, so it is tested first to
				// rethrow it under its own type. Error and RuntimeException causes also pass
				// through unwrapped, and any other cause is wrapped. The first failure stops the
				// later @Init methods from running.
				if (e.getCause() instanceof RejectedExecutionException) {
					throw (RejectedExecutionException)e.getCause();
				} else if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException)e.getCause();
				} else if (e.getCause() instanceof Error) {
					throw (Error)e.getCause();
				} else {
					throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
