/*
 * Checks how the executor treats a task's annotated methods. Init methods run when the task is
 * prepared, before-call and after-call methods wrap the call in a fixed order across a subclass
 * and its base, and the context reaches both a field and a method. A daemon class gets a daemon
 * thread. Further tests show an init method refusing a task, each malformed annotation being
 * refused, and an interface reached twice giving its methods once.
 */
package dralanex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.ProgressState;
import net.sourceforge.dralanex.StartableTaskFuture;
import net.sourceforge.dralanex.TaskExecutor;
import net.sourceforge.dralanex.TaskFuture;
import net.sourceforge.dralanex.annotations.AfterCall;
import net.sourceforge.dralanex.annotations.BeforeCall;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.annotations.Daemon;
import net.sourceforge.dralanex.annotations.Init;
import net.sourceforge.dralanex.annotations.OnCancel;
import net.sourceforge.dralanex.annotations.OnPauseStateChanged;
import net.sourceforge.dralanex.annotations.Progress;
import net.sourceforge.dralanex.internal.annotations.InternalTask;
import org.junit.Test;

public class AnnotationsTest {
	
	static class Base implements Callable<List<String>> {
		/**
		 * Copy-on-write because the task thread appends while the test thread reads; call returns
		 * this same list, so the future's result is the whole log.
		 */
		final List<String> log = new CopyOnWriteArrayList<String>();
		@Context ExecutionContext fieldContext;
		ExecutionContext methodContext;
		boolean fail;
		
		@Init void init() { log.add("init"); }
		@BeforeCall void baseBefore() { log.add("base before"); }
		@AfterCall void baseAfter() { log.add("base after"); }
		@Context void context(ExecutionContext context) { methodContext = context; }
		
		public List<String> call() throws IOException {
			log.add("call");
			if (fail)
				throw new IOException("failed");
			return log;
		}
	}
	
	/**
	 * Only Sub carries Daemon, and the first test expects its thread to be a daemon and a plain
	 * Base's thread not to be.
	 */
	@Daemon
	static class Sub extends Base {
		@Init void subInit() { log.add("sub init"); }
		/**
		 * Declaring InterruptedException here and ExecutionException below is accepted, while the
		 * refused classes further down show that IOException is not.
		 */
		@BeforeCall void subBefore() throws InterruptedException { log.add("sub before"); }
		@AfterCall void subAfter() throws ExecutionException { log.add("sub after"); }
	}
	
	@Test
	public void lifecycleMethodsRunInOrderAndReceiveTheContext() throws Exception {
		Sub task = new Sub();
		StartableTaskFuture<List<String>> future = TaskExecutor.prepare(true, task);
		// Init methods have already run during prepare, base class first, and nothing else has.
		assertEquals(Arrays.asList("init", "sub init"), task.log);
		
		future.start().get(Await.SECONDS, SECONDS);
		// Before-call methods run subclass first and after-call methods base first, so the two
		// pairs nest around the call.
		assertEquals(Arrays.asList("init", "sub init", "sub before", "base before", "call", "base after", "sub after"), task.log);
		assertSame(task.fieldContext, task.methodContext);
		assertSame(future.thread(), task.fieldContext.getThread());
		assertTrue(task.fieldContext.isDone());
		assertTrue(future.thread().isDaemon());
		assertFalse(TaskExecutor.start(new Base()).thread().isDaemon());
	}
	
	@Test
	public void afterCallRunsWhenCallFails() throws Exception {
		Sub task = new Sub();
		task.fail = true;
		try {
			// The IOException from call arrives wrapped in ExecutionException, and the log checked
			// below shows the after-call methods ran anyway.
			TaskExecutor.start(task).get(Await.SECONDS, SECONDS);
			fail();
		} catch (ExecutionException expected) {
		}
		assertEquals(Arrays.asList("init", "sub init", "sub before", "base before", "call", "base after", "sub after"), task.log);
	}
	
	static class Refusing extends Base {
		boolean refuse = true;
		@Init void refuse() { if (refuse) throw new RejectedExecutionException("no"); }
	}
	
	@Test
	public void initMayRefuseTheTaskUntilItIsReady() throws Exception {
		Refusing task = new Refusing();
		try {
			TaskExecutor.prepare(false, task);
			fail();
		} catch (RejectedExecutionException expected) {
		}
		task.refuse = false;
		// The log holds init twice because the refused prepare already ran Base's init once;
		// Refusing adds no logging method of its own, so only the base steps follow.
		assertEquals(Arrays.asList("init", "init", "base before", "call", "base after"), TaskExecutor.start(task).get(Await.SECONDS, SECONDS));
	}
	
	/**
	 * Each class below breaks one rule the executor checks. Lifecycle methods take no arguments
	 * and declare no checked exception, a context method takes exactly one ExecutionContext and a
	 * context field has that type, and an OnCancel method's parameter is a boolean, not an int. A
	 * progress method takes no argument, returns ProgressState and appears at most once, and
	 * InternalTask may not mark a task given to TaskExecutor.
	 */
	static class BeforeWithArgument extends Base { @BeforeCall void before(int i) {} }
	static class BeforeThrowingChecked extends Base { @BeforeCall void before() throws IOException {} }
	static class AfterWithArgument extends Base { @AfterCall void after(int i) {} }
	static class AfterThrowingChecked extends Base { @AfterCall void after() throws IOException {} }
	static class InitWithArgument extends Base { @Init void init(int i) {} }
	static class InitThrowingChecked extends Base { @Init void check() throws IOException {} }
	static class ContextWithWrongParameter extends Base { @Context void context(String s) {} }
	static class ContextWithTwoParameters extends Base { @Context void context(ExecutionContext c, int i) {} }
	static class ContextFieldOfWrongType extends Base { @Context String context; }
	static class ContextThrowingChecked extends Base { @Context void store(ExecutionContext c) throws IOException {} }
	static class CancelWithWrongParameter extends Base { @OnCancel void cancel(int i) {} }
	static class CancelThrowingChecked extends Base { @OnCancel void cancel() throws IOException {} }
	static class PauseWithArgument extends Base { @OnPauseStateChanged void pause(boolean b) {} }
	static class PauseThrowingChecked extends Base { @OnPauseStateChanged void pause() throws IOException {} }
	static class ProgressWithArgument extends Base { @Progress ProgressState progress(int i) { return null; } }
	static class ProgressOfWrongType extends Base { @Progress String progress() { return null; } }
	static class ProgressThrowingChecked extends Base { @Progress ProgressState progress() throws IOException { return null; } }
	static class TwoProgressMethods extends Base {
		@Progress ProgressState one() { return null; }
		@Progress ProgressState two() { return null; }
	}
	@InternalTask static class NotInternal extends Base {}
	
	@Test
	public void badlyAnnotatedTasksAreRefused() {
		Class<?>[] refused = { BeforeWithArgument.class, BeforeThrowingChecked.class, AfterWithArgument.class,
			AfterThrowingChecked.class, InitWithArgument.class, InitThrowingChecked.class, ContextWithWrongParameter.class,
			ContextWithTwoParameters.class, ContextFieldOfWrongType.class, ContextThrowingChecked.class,
			CancelWithWrongParameter.class, CancelThrowingChecked.class, PauseWithArgument.class, PauseThrowingChecked.class,
			ProgressWithArgument.class, ProgressOfWrongType.class, ProgressThrowingChecked.class, TwoProgressMethods.class,
			NotInternal.class };
		for (Class<?> type : refused) {
			try {
				// Each class is built through its no-argument constructor; a reflection failure
				// becomes an AssertionError so it cannot pass as a refusal.
				TaskExecutor.start((Base)type.getDeclaredConstructor().newInstance());
				fail(type.getSimpleName() + " must be refused");
			} catch (RejectedExecutionException expected) {
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
	
	/**
	 * The annotations sit only on the interface; the implementing methods in TrackedBase carry
	 * none, so they are found through Tracked.
	 */
	interface Tracked {
		@Progress ProgressState progress();
		@BeforeCall void before();
	}
	
	static class TrackedBase implements Callable<Integer>, Tracked {
		int beforeCalls;
		public ProgressState progress() { return () -> 0.25; }
		public void before() { beforeCalls++; }
		public Integer call() { return beforeCalls; }
	}
	
	/**
	 * Tracked is reached both through TrackedSub and through TrackedBase; the result of 1 below
	 * shows before ran once, where a duplicate would give 2.
	 */
	static class TrackedSub extends TrackedBase implements Tracked {}
	
	@Test
	public void anInterfaceReachedTwiceGivesItsMethodsOnce() throws Exception {
		TaskFuture<Integer> future = TaskExecutor.start(new TrackedSub());
		assertEquals(Integer.valueOf(1), future.get(Await.SECONDS, SECONDS));
		assertEquals(0.25, future.progress().getFractionDone(), 0);
	}
}
