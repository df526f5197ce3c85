/*
 * Validates and runs a task class's @BeforeCall methods. It follows the same scheme as
 * AfterCallAnnotationHandler, with one difference: the finder is set to SUB_FIRST rather than
 * SUPER_FIRST, so the list may be ordered differently. The constructor rejects methods with
 * parameters or with checked exceptions other than ExecutionException and InterruptedException.
 * invoke calls the survivors in list order.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.BeforeCall;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class BeforeCallAnnotationHandler {
	
	/**
	 * Validated annotated methods, kept in the finder's SUB_FIRST order; invoke walks this list
	 * unchanged.
	 */
	private List<AnnotationEntry<BeforeCall>> entries;
	
	public BeforeCallAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		AnnotationFinder<BeforeCall> finder = new AnnotationFinder<BeforeCall>(BeforeCall.class);
		finder.setInheritanceSupport(InheritanceSupportType.SUB_FIRST);
		List<AnnotationEntry<BeforeCall>> entries = finder.given(taskClass);
		
		//@BeforeCall must not have any arguments
		for (AnnotationEntry<BeforeCall> entry : entries){
			Method method = entry.method();
			// A method with parameters fails here, before its declared exceptions are examined.
			if (method.getParameterTypes().length != 0){
				throw new RejectedExecutionException("Methods annotated with @BeforeCall must take no arguments: " + method);
			}
		}
		
		//@BeforeCall should throw only ExecutionException and InterruptedException
		for (AnnotationEntry<BeforeCall> entry : entries) {
			Method method = entry.method();
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				if (ExceptionHelper.isCheckedException(exceptionType)) {
					// A declared subclass of either permitted exception also passes this check.
					if (!ExecutionException.class.isAssignableFrom(exceptionType) && 
						!InterruptedException.class.isAssignableFrom(exceptionType)) {
						throw new RejectedExecutionException("Methods annotated with @BeforeCall may only throw ExecutionException and InterruptedException: " + method);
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
				// Needed so private or package-private annotated methods can be invoked.
				method.setAccessible(true);
				method.invoke(task);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// The method's own Error, InterruptedException, RuntimeException or
				// ExecutionException propagates as is; anything else is wrapped. The first failure
				// stops the remaining methods from running.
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
