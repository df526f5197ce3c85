/*
 * Validates and runs a task class's @OnCancel methods. The constructor collects them with a
 * SUPER_FIRST finder. It rejects any method whose parameters are not either none or a single
 * boolean or Boolean, and any method that declares a checked exception. invoke then calls each
 * method on the task in list order. Methods with one parameter receive the mayInterruptIfRunning
 * flag; the others are called with no arguments.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.OnCancel;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class OnCancelAnnotationHandler {
	
	private List<AnnotationEntry<OnCancel>> entries;

	public OnCancelAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		AnnotationFinder<OnCancel> finder = new AnnotationFinder<OnCancel>(OnCancel.class);
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
		List<AnnotationEntry<OnCancel>> entries = finder.given(taskClass);
		
		//@OnCancel must have either one boolean argument or no arguments
		for (AnnotationEntry<OnCancel> entry : entries){
			Method method = entry.method();
			Class<?>[] paramTypes = method.getParameterTypes();
			if (paramTypes.length == 0) {
				continue;
			} else if (paramTypes.length == 1 &&
					(paramTypes[0].equals(Boolean.TYPE) || paramTypes[0].equals(Boolean.class))) {
				continue;
			} else {
				throw new RejectedExecutionException("Methods annotated with @OnCancel must take either one boolean argument or no arguments: " + method);
			}
		}
		
		//@OnCancel must not throw any checked exceptions
		for (AnnotationEntry<OnCancel> entry : entries){
			Method method = entry.method();
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				if (ExceptionHelper.isCheckedException(exceptionType)) {
					// Any checked exception rejects the class, so invoke only has to handle Error
					// and RuntimeException causes.
					throw new RejectedExecutionException("Methods annotated with @OnCancel may not throw any checked exceptions: " + method);
				}
			}
		}

		this.entries = entries;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void invoke(Object task, boolean mayInterruptIfRunning) throws RuntimeException {
		for (AnnotationEntry entry : entries){
			Method method = entry.method();
			try {
				method.setAccessible(true);
				Class<?>[] paramTypes = method.getParameterTypes();
				// Validation guarantees that a single parameter is boolean-typed, so passing the
				// flag here matches the method's signature.
				if (paramTypes.length == 1) {
					method.invoke(task, mayInterruptIfRunning);
				} else {
					method.invoke(task);
				}
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// Error and RuntimeException causes are rethrown unwrapped, and others are
				// wrapped. The first failure stops the remaining @OnCancel methods from being
				// called.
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
