/* Stand-in for the Orchestra platform's EndOfOperationHandler: told how an operation ended. */
package emds.epi.decl.server.common;

import emds.epi.decl.server.processengine.VariableContainer;

public interface EndOfOperationHandler {
	void operationCompleted(VariableContainer variables);

	void operationFailed(VariableContainer variables);
}
