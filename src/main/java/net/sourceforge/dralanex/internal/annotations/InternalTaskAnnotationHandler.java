/*
 * Decides whether a task class is marked @InternalTask and restricts that mark to packages under
 * the API package. The static initializer derives that package from this class's own package name.
 * The constructor queries the shared SUPER_FIRST finder and throws RejectedExecutionException when
 * the mark appears on a class outside that prefix.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class InternalTaskAnnotationHandler {

	private boolean isInternalTask;
	
	private static final AnnotationFinder<InternalTask> finder = new AnnotationFinder<InternalTask>(InternalTask.class);
	static {
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
	}
	private static final String API_PACKAGE_NAME;
	
	static {
		//Calculate API package name
		String thisPackageName = InternalTaskAnnotationHandler.class.getPackage().getName();
		// With "net.sourceforge.dralanex.internal.annotations", the first lookup finds the dot at
		// index 33, the second finds the one at index 24, and substring(0, 24) yields the prefix.
		int endIndex = thisPackageName.lastIndexOf(".");
		// Drops the last two segments, for example "net.sourceforge.dralanex.internal.annotations"
		// becomes "net.sourceforge.dralanex".
		endIndex = thisPackageName.lastIndexOf(".", endIndex - 1);
		
		API_PACKAGE_NAME = thisPackageName.substring(0, endIndex);
 	}
	
	public InternalTaskAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		List<AnnotationEntry<InternalTask>> annotations = finder.given(taskClass);
		
		// A class without the annotation is accepted from any package; the package check applies
		// only when the finder returns entries.
		if ((!annotations.isEmpty()) && !isAcceptedPackage(taskClass.getPackage())) {
			throw new RejectedExecutionException("@InternalTask for internal use only, remove from " + taskClass.getName() + " or its ancestors");
		}

		isInternalTask = !annotations.isEmpty();
	}
	
	/**
	 * This is a plain string-prefix test, so "net.sourceforge.dralanex.internal.util" passes and
	 * "org.example" fails.
	 */
	private static boolean isAcceptedPackage(Package pkg) {
		//Controls where the @InternalTask annotation is allowed
		return pkg.getName().startsWith(API_PACKAGE_NAME);
	}
	
	public boolean isInternalTask(){
		return isInternalTask;
	}
	
}
