/*
 * Declares the lookup name and the calls that build a REST servlet from its configuration and
 * deactivate every installed servlet.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.server.baseservices.Service;

public interface RestServiceRegistry extends Service {
	final String NAME = "RestServiceRegistry";

	RestServiceImpl installServlet(RestServiceConfig serviceDecl) throws EpiBaseException;

	public void deactivateAllServlets();
}
