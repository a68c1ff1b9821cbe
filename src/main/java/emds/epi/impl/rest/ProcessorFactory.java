/*
 * Creates a Processor for a service mapping, passing on whether it runs synchronously.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ServiceMapping;

public interface ProcessorFactory {
	public Processor buildProcessor(ServiceMapping serviceMapping, boolean isSynchronous) throws EpiBaseException;
}
