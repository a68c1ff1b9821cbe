/* Stand-in for the Orchestra platform's WADL model: the common part of provider and client methods. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public abstract class AbstractMethod {
	private final MethodName name;
	private final Doc doc;
	private final Request request;
	private final List<Response> responses;

	protected AbstractMethod(MethodName name, Doc doc, Request request, List<Response> responses) {
		this.name = name;
		this.doc = doc;
		this.request = request;
		this.responses = responses;
	}

	public MethodName getName() {
		return name;
	}

	public Doc getDoc() {
		return doc;
	}

	public Request getRequest() {
		return request;
	}

	public List<Response> getResponses() {
		return responses;
	}
}
