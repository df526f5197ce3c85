/*
 * Records whether a task class carries @Daemon. The shared SUPER_FIRST finder is queried once in
 * the constructor. No validation is applied, and any entry found makes the flag true.
 */
package net.sourceforge.dralanex.internal.annotations;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.annotations.Daemon;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;

public class DaemonAnnotationHandler {

	/**
	 * Fixed at construction; true when the finder returned at least one entry.
	 */
	private boolean isDaemon;
	
	private static final AnnotationFinder<Daemon> finder = new AnnotationFinder<Daemon>(Daemon.class);
	static {
		finder.setInheritanceSupport(InheritanceSupportType.SUPER_FIRST);
	}
	
	public DaemonAnnotationHandler(Class<?> taskClass) throws RejectedExecutionException {
		List<AnnotationEntry<Daemon>> entries = finder.given(taskClass);
		
		//There are no validation rules to apply to the Daemon annotation
		
		isDaemon = !entries.isEmpty();
	}
	
	public boolean isDaemon(){
		return isDaemon;
	}

}
