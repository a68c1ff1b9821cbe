/* Stand-in for the Orchestra server's dispatcher: hands an operation's result to the thread that waits for it. */
package emds.epi.impl.dispatcher;

import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OperationDispatcher {
	static Logger logger = Logger.getLogger("emds.runtime.dispatcher");
	private static final OperationDispatcher instance = new OperationDispatcher();
	private final Map<String, OperationCallback> callbacks = new ConcurrentHashMap<String, OperationCallback>();

	public static OperationDispatcher getInstance() {
		return instance;
	}

	public String aquireIdentifier() {
		return UUID.randomUUID().toString();
	}

	public OperationCallback registerCallback(String id) {
		OperationCallback callback = new OperationCallback();
		callbacks.put(id, callback);
		return callback;
	}

	/** hands the result of an operation to its callback; a result nobody waits for any more is dropped */
	void notify(String id, boolean success, VariableContainer result) {
		OperationCallback callback = callbacks.get(id);
		if (callback == null)
			logger.warning("no callback waits for operation " + id);
		else
			callback.complete(success, result);
	}

	/** returns as soon as the result is there; on timeout the callback ends as failed */
	public void waitForCallback(String id, OperationCallback callback, long timeoutMillis)
			throws InterruptedException, IOException {
		if (!callback.await(timeoutMillis)) {
			LocalVars vars = new LocalVars();
			vars.setDefaultError(new ErrorObject("TIMEOUT", "no result within " + timeoutMillis + " ms", null, null));
			callback.complete(false, vars);
		}
	}

	public void removeNotification(String id) {
		callbacks.remove(id);
	}
}
