/* Stand-in for the Orchestra server's StandardOperationCallbackHandler: hands an operation's end to the dispatcher. */
package emds.epi.impl.dispatcher;

import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

public class StandardOperationCallbackHandler implements EndOfOperationHandler {
	private final String id;

	public StandardOperationCallbackHandler(String id) {
		this.id = id;
	}

	@Override
	public void operationCompleted(VariableContainer variables) {
		OperationDispatcher.getInstance().notify(id, true, variables);
	}

	@Override
	public void operationFailed(VariableContainer variables) {
		OperationDispatcher.getInstance().notify(id, false, variables);
	}
}
