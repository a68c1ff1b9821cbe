/* Stand-in for the Orchestra platform's service mapping: a service interface mapped onto a process model. */
package emds.epi.decl.modell;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.ProcessModell;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServiceMapping {
	private final Reference<ServiceInterface> serviceInterface;
	private final Reference<ProcessModell> technicalElement;
	private final List<Assignment> requestAssignment;
	private final List<Assignment> responseAssignment;
	private final boolean onErrorWriteResponse;

	public ServiceMapping(Reference<ServiceInterface> serviceInterface, Reference<ProcessModell> technicalElement,
			List<Assignment> requestAssignment, List<Assignment> responseAssignment, boolean onErrorWriteResponse) {
		this.serviceInterface = serviceInterface;
		this.technicalElement = technicalElement;
		this.requestAssignment = requestAssignment;
		this.responseAssignment = responseAssignment;
		this.onErrorWriteResponse = onErrorWriteResponse;
	}

	public Reference<ServiceInterface> getServiceInterface() {
		return serviceInterface;
	}

	public Reference<ProcessModell> getTechnicalElement() {
		return technicalElement;
	}

	public List<Assignment> getRequestAssignment() {
		return requestAssignment;
	}

	public List<Assignment> getResponseAssignment() {
		return responseAssignment;
	}

	/** the assignments of this stand-in use no XML namespaces */
	public Map<String, String> getNamespaceDeclarations() {
		return Collections.emptyMap();
	}

	public boolean isOnErrorWriteResponse() {
		return onErrorWriteResponse;
	}
}
