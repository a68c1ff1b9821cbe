/* Stand-in for the Orchestra platform's WADL model: a method of a provided REST service. */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.modell.ServiceMapping;
import emds.util.Duration;

import java.util.List;

public class Method extends AbstractMethod {
	private final ServiceMapping serviceMapping;
	private final boolean asynchronous;

	public Method(MethodName name, Doc doc, Request request, List<Response> responses, ServiceMapping serviceMapping,
			boolean asynchronous) {
		super(name, doc, request, responses);
		this.serviceMapping = serviceMapping;
		this.asynchronous = asynchronous;
	}

	public ServiceMapping getServiceMapping() {
		return serviceMapping;
	}

	public boolean hasResponse() {
		return !getResponses().isEmpty();
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public int getResponseCount() {
		return getResponses().size();
	}

	/** the scenario sets no timeout here: the module's default applies */
	public Duration getSynchronousTimeout() {
		return null;
	}
}
