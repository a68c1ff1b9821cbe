/* Stand-in for the Orchestra platform's ExternalServiceRegistry: finds the client of a service reference. */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

public interface ExternalServiceRegistry {
	ExternalService getServiceClient(Reference<? extends ScenarioElement> serviceRef) throws EpiBaseException;
}
