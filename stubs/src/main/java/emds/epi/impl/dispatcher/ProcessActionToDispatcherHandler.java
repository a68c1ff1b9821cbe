/* Stand-in for the Orchestra server's ProcessActionToDispatcherHandler: at the process end hands its variables on. */
package emds.epi.impl.dispatcher;

import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.function.Consumer;

public class ProcessActionToDispatcherHandler implements Consumer<ProcessInstance> {
	private final EndOfOperationHandler handler;

	public ProcessActionToDispatcherHandler(EndOfOperationHandler handler) {
		this.handler = handler;
	}

	/** a process that ended with an error fails the operation */
	@Override
	public void accept(ProcessInstance processInstance) {
		VariableContainer variables = processInstance.getVariables();
		if (variables.getDefaultError() != null)
			handler.operationFailed(variables);
		else
			handler.operationCompleted(variables);
	}
}
