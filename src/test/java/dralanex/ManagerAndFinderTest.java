/*
 * Tests the monitoring and notification manager's own threads and the annotation finder's search
 * orders. The manager test counts threads by name, leaving out those that existed before it, such
 * as the threads of the executor's shared manager. It then builds a task state directly on a new
 * manager and shuts that manager down.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.dralanex.internal.ExecutionState;
import net.sourceforge.dralanex.internal.TaskMonitoringAndNotificationManager;
import net.sourceforge.dralanex.internal.util.AnnotationEntry;
import net.sourceforge.dralanex.internal.util.AnnotationFinder;
import net.sourceforge.dralanex.internal.util.InheritanceSupportType;
import net.sourceforge.dralanex.internal.util.TypeSupportType;
import org.junit.Test;

public class ManagerAndFinderTest {
	
	/**
	 * Names of live threads called TaskMonitorUpdate or TaskNotifier that are not in except.
	 */
	private static List<String> taskThreadNames(Set<Thread> except) {
		List<String> names = new ArrayList<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!except.contains(thread) && thread.getName().matches("TaskMonitorUpdate|TaskNotifier"))
				names.add(thread.getName());
		return names;
	}
	
	@Test
	public void managerStartsItsTasksAndRefusesHandlersOnceShutDown() throws Exception {
		try {
			// The test expects arguments 3 and 2 to be refused, while 1 and 2 below start one
			// monitor-update and two notifier threads.
			new TaskMonitoringAndNotificationManager(3, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		TaskMonitoringAndNotificationManager manager = new TaskMonitoringAndNotificationManager(1, 2);
		List<String> started = taskThreadNames(before);
		// Sorted because the order of Thread.getAllStackTraces is unspecified.
		started.sort(null);
		assertEquals(List.of("TaskMonitorUpdate", "TaskNotifier", "TaskNotifier"), started);
		
		ExecutionState<Object> state = new ExecutionState<Object>(1, "named", () -> "result", manager.newEventHandler());
		ListenerTest.Recorder recorder = new ListenerTest.Recorder();
		state.addListener(recorder, false);
		state.start();
		Await.until(() -> recorder.completed.size() == 1);
		assertEquals("result", recorder.completed.get(0).getFuture().get(Await.SECONDS, SECONDS));
		
		// After shutdown no new handler is given out, and the polling below waits for the
		// manager's threads to end.
		manager.shutdown();
		try {
			manager.newEventHandler();
			fail();
		} catch (IllegalStateException expected) {
		}
		Await.until(() -> taskThreadNames(before).isEmpty());
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Mark {}
	
	/**
	 * Marked's annotation sits on the interface method; Parent implements it unannotated and Child
	 * names Marked again, so the interface is reached twice.
	 */
	interface Marked { @Mark void fromInterface(); }
	static class Parent implements Marked {
		public void fromInterface() {}
		@Mark void fromParent() {}
	}
	static class Child extends Parent implements Marked {
		@Mark void fromChild() {}
	}
	
	private static List<String> find(InheritanceSupportType inheritance, TypeSupportType types, Class<?> type) {
		AnnotationFinder<Mark> finder = new AnnotationFinder<Mark>(Mark.class);
		finder.setInheritanceSupport(inheritance);
		finder.setTypeSupport(types);
		List<String> names = new ArrayList<String>();
		for (AnnotationEntry<Mark> entry : finder.given(type))
			names.add(entry.method().getName());
		return names;
	}
	
	@Test
	public void finderListsEachAnnotatedElementOnceInTheOrderAsked() {
		// Super-first lists interface, parent, then child, and sub-first the reverse, each method
		// once although Marked is reached twice. NONE keeps only the class's own method,
		// CLASS_ONLY drops the interface and INTERFACE_ONLY keeps only it.
		assertEquals(List.of("fromInterface", "fromParent", "fromChild"), find(InheritanceSupportType.SUPER_FIRST, TypeSupportType.CLASS_AND_INTERFACE, Child.class));
		assertEquals(List.of("fromChild", "fromParent", "fromInterface"), find(InheritanceSupportType.SUB_FIRST, TypeSupportType.CLASS_AND_INTERFACE, Child.class));
		assertEquals(List.of("fromChild"), find(InheritanceSupportType.NONE, TypeSupportType.CLASS_AND_INTERFACE, Child.class));
		assertEquals(List.of("fromParent", "fromChild"), find(InheritanceSupportType.SUPER_FIRST, TypeSupportType.CLASS_ONLY, Child.class));
		assertEquals(List.of("fromInterface"), find(InheritanceSupportType.SUPER_FIRST, TypeSupportType.INTERFACE_ONLY, Child.class));
	}
	
	@Test
	public void finderRefusesArraysAndImpossibleSearches() {
		// Refused searches: an array type, interfaces only without inheritance, and classes only
		// starting from an interface.
		Object[][] refused = {
			{ InheritanceSupportType.SUPER_FIRST, TypeSupportType.CLASS_AND_INTERFACE, Child[].class },
			{ InheritanceSupportType.NONE, TypeSupportType.INTERFACE_ONLY, Child.class },
			{ InheritanceSupportType.SUPER_FIRST, TypeSupportType.CLASS_ONLY, Marked.class } };
		for (Object[] search : refused) {
			try {
				find((InheritanceSupportType)search[0], (TypeSupportType)search[1], (Class<?>)search[2]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// SuppressWarnings is kept only in source, so a runtime search for it is refused.
			new AnnotationFinder<SuppressWarnings>(SuppressWarnings.class);
			fail("an annotation without runtime retention is refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
