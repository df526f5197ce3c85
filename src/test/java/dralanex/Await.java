package dralanex;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Bounded waits for the tests: none waits more than five seconds.
 */
class Await {
	static final long SECONDS = 5;
	
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + SECONDS * 1000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met within " + SECONDS + " seconds");
			Thread.sleep(5);
		}
	}
}
