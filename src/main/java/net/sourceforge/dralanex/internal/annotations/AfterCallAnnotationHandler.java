/*
 * Validates and runs a task class's @AfterCall methods. The constructor asks an AnnotationFinder
 * set to SUPER_FIRST for the annotated methods. It rejects the class with
 * RejectedExecutionException if any method takes parameters or declares a checked exception other
 * than ExecutionException or InterruptedException, and keeps the list only after both checks pass.
 * invoke then calls each kept method on a task instance in list order and rethrows the method's
 * own failures unwrapped.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.AfterCall;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class AfterCallAnnotationHandler {
	
	/**
	 * Annotated methods in the order the finder returned them; assigned only once every method has
	 * passed validation.
	 */
	private List<AnnotationEntry<AfterCall>> entries;
	
	public AfterCallAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		AnnotationFinder<AfterCall> finder = new AnnotationFinder<AfterCall>(AfterCall.class);
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
		List<AnnotationEntry<AfterCall>> entries = finder.given(taskClass);
		
		//@AfterCall must not have any arguments
		for (AnnotationEntry<AfterCall> entry : entries){
			Method method = entry.method();
			// All parameter checks run before any exception check, so a method that fails both is
			// reported with this message.
			if (method.getParameterTypes().length != 0){
				throw new RejectedExecutionException("Methods annotated with @AfterCall must take no arguments: " + method);
			}
		}
		
		//@AfterCall should throw only ExecutionException and InterruptedException
		for (AnnotationEntry<AfterCall> entry : entries){
			Method method = entry.method();
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				if (ExceptionHelper.isCheckedException(exceptionType)) {
					// isAssignableFrom also admits subclasses of ExecutionException and
					// InterruptedException, so declaring one of those passes.
					if (!ExecutionException.class.isAssignableFrom(exceptionType) && 
						!InterruptedException.class.isAssignableFrom(exceptionType)) {
						throw new RejectedExecutionException(
								"Methods annotated with @AfterCall may only throw ExecutionException and InterruptedException: " + method);
					}
				}
			}
		}

		this.entries = entries;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void invoke(Object task) throws ExecutionException, InterruptedException {
		for (AnnotationEntry entry : entries){
			Method method = entry.method();
			try {
				// Lets non-public annotated methods be called reflectively.
				method.setAccessible(true);
				method.invoke(task);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// Unwraps the cause so callers receive exactly what the method threw; any other
				// cause is wrapped in a RuntimeException. Any throw leaves the loop, so the
				// remaining methods are not called.
				if (e.getCause() instanceof Error) {
					throw (Error)e.getCause();
				} else if (e.getCause() instanceof InterruptedException) {
					throw (InterruptedException)e.getCause();
				} else if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException)e.getCause();
				} else if (e.getCause() instanceof ExecutionException) {
					throw (ExecutionException)e.getCause();
				} else {
					throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
