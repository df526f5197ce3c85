package dralanex;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import net.sourceforge.dralanex.ExecutionContext;
import net.sourceforge.dralanex.annotations.Context;
import net.sourceforge.dralanex.annotations.OnCancel;

/**
 * A task that polls its context until it is cancelled, then ends in CancellationException; it
 * gives up after Await.SECONDS.
 */
class UntilCancelled implements Callable<String> {
	@Context ExecutionContext context;
	final CountDownLatch started = new CountDownLatch(1);
	volatile int onCancelCalls;
	
	@OnCancel void onCancel() { onCancelCalls++; }
	
	public String call() throws InterruptedException {
		started.countDown();
		for (int i = 0; i < Await.SECONDS * 100; i++) {
			if (context.isCancellationRequested())
				throw new CancellationException("interrupted: " + Thread.currentThread().isInterrupted());
			Thread.sleep(10);
		}
		return "not cancelled";
	}
}
