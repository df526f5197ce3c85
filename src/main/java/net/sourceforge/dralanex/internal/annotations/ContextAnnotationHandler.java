/*
 * Injects and reads the ExecutionContext of a task through its @Context fields and methods. The
 * constructor gets entries from a shared SUPER_FIRST finder and checks them. A method must take
 * exactly one parameter that can receive an ExecutionContext and must declare no checked
 * exception. A field's type must be able to hold an ExecutionContext. setContext writes the
 * context through every entry. getContext reads it back from the first field entry. isWritable and
 * isReadable tell callers whether each direction has anything to work with.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class ContextAnnotationHandler {
	
	/**
	 * Every validated entry, whether field or method, in finder order; setContext uses all of
	 * them.
	 */
	private List<AnnotationEntry<Context>> entries;
	/**
	 * The subset of entries that are fields, kept in the same order; only fields can be read back,
	 * so getContext uses this list.
	 */
	private List<AnnotationEntry<Context>> readableEntries;
	
	/**
	 * One finder shared by all instances; its inheritance setting is applied once, in the static
	 * initializer, before any constructor uses it.
	 */
	private static final AnnotationFinder<Context> finder = new AnnotationFinder<Context>(Context.class);
	static {
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
	}

	public ContextAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		List<AnnotationEntry<Context>> entries = finder.given(taskClass);
		 
		//@Context methods must take a ExecutionContext object as the parameter
		for (AnnotationEntry<Context> entry : entries){
			Method method = entry.method();
			if (method != null){
				if (method.getParameterTypes().length != 1){
					throw new RejectedExecutionException("Methods annotated with @Context must take one ExecutionContext argument: " + method);
				}
				
				// The parameter type must be assignable from ExecutionContext, so ExecutionContext
				// itself or a supertype of it such as Object is accepted. A narrower parameter
				// type is rejected.
				if (!method.getParameterTypes()[0].isAssignableFrom(ExecutionContext.class)){
					throw new RejectedExecutionException("Methods annotated with @Context must take one ExecutionContext argument: " + method);
				}
			}
		}
		
		//@Context fields must be of type ExecutionContext
		for (AnnotationEntry<Context> entry : entries){
			Field field = entry.field();
			if (field != null){
				// Uses the same rule as for methods: the field's declared type must accept an
				// ExecutionContext value.
				if (!field.getType().isAssignableFrom(ExecutionContext.class)){
					throw new RejectedExecutionException("Fields annotated with @Context must have type ExecutionContext: " + field);
				}
			}
		}
		
		//@Context methods should throw no checked exceptions
		for (AnnotationEntry<Context> entry : entries){
			Method method = entry.method();
			if (method != null){
				for (Class<?> exceptionType : method.getExceptionTypes()) {
					// Because no checked exception can be declared, setContext only needs to
					// handle Error and RuntimeException causes.
					if (ExceptionHelper.isCheckedException(exceptionType)) {
						throw new RejectedExecutionException("Methods annotated with @Context may not throw any checked exceptions: " + method);
					}
				}
			}
		}
		
		// Method entries are skipped here because a setter cannot return the context.
		readableEntries = new ArrayList<AnnotationEntry<Context>>();
		for (AnnotationEntry<Context> entry : entries){
			Field field = entry.field();
			if (field != null){
				readableEntries.add(entry);
			}
		}
		
		this.entries = entries;
	}
	
	public boolean isWritable() {
		// True when there is at least one field or method, since either kind can receive a
		// context.
		return !entries.isEmpty();
	}
	
	public boolean isReadable() {
		// True only when at least one field exists; a task with only @Context methods is writable
		// but not readable.
		return !readableEntries.isEmpty();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ExecutionContext getContext(Object task) {
		for (AnnotationEntry entry : readableEntries){
			Field field = entry.field();
			if (field != null) {
				field.setAccessible(true);
				try {
					// Returns the value of the first field in list order, which may be null if
					// nothing has been set; the other fields are not consulted.
					return (ExecutionContext) field.get(task);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Error setting " + field + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Error setting " + field + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				}
			}
		}
		// Reached only when no field entries exist.
		return null;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setContext(Object task, ExecutionContext context) {
		for (AnnotationEntry entry : entries){
			Method method = entry.method();
			Field field = entry.field();
			// Each entry is checked for a field first; every entry in the list receives the same
			// context.
			if (field != null) {
				field.setAccessible(true);
				try {
					field.set(task, context);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Error setting " + field + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Error setting " + field + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				}
			} else if (method != null){
				try {
					method.setAccessible(true);
					method.invoke(task, context);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
				} catch (InvocationTargetException e) {
					// Error and RuntimeException causes are rethrown as is; anything else is
					// wrapped. A failure stops the remaining entries from being set.
					if (e.getCause() instanceof Error) {
						throw (Error)e.getCause();
					} else if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException)e.getCause();
					} else {
						throw new RuntimeException("Error invoking " + method + " on object of type " + task.getClass().getName() + ": " + e.getMessage(), e);
					}
				}
			} else {
				// An entry that has neither a field nor a method cannot be written to, so it is
				// reported rather than silently skipped.
				throw new IllegalStateException("What is this for setting context?: " + entry.annotatedElement());
			}
		}
	}

}
