/* Stand-in for the Orchestra platform's ExternalService: a service that a process calls. */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

public interface ExternalService {
	void submit(String interfaceName, VariableContainer requestVariables, EndOfOperationHandler callback,
			boolean optimizeForMassData) throws EpiBaseException;
}
