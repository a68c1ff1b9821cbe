/* Stand-in for the Orchestra server's operation callback: the result of one operation, awaited by the dispatcher. */
package emds.epi.impl.dispatcher;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OperationCallback {
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile boolean success;
	private volatile VariableContainer result;

	synchronized void complete(boolean success, VariableContainer result) {
		if (done.getCount() == 0)
			return;
		this.success = success;
		this.result = result;
		done.countDown();
	}

	boolean await(long timeoutMillis) throws InterruptedException {
		return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public boolean isSuccess() {
		return success;
	}

	public VariableContainer getResult() {
		return result;
	}
}
