/*
 * Contract for serving one REST method in two phases. start begins work from request variables,
 * with an optional end-of-operation callback, and finish copies results into the response
 * container. Two flags report synchronous mode and mass-data handling.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

public interface Processor {
	public void start(MethodName method, String servletPath, VariableContainer vars, EndOfOperationHandler callback) 
			throws EpiBaseException;
	public void finish(MethodName method, String servletPath, final VariableContainer source,
			VariableContainer target) 
					throws EpiBaseException;
	public boolean isSynchronous();
	public boolean handleMassData();
}
