/* Stand-in for the Orchestra platform's WADL model: one response of a method. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public class Response {
	private final List<Integer> statusCodes;
	private final List<Parameter> parameters;
	private final List<Representation> representations;

	public Response(List<Integer> statusCodes, List<Parameter> parameters, List<Representation> representations) {
		this.statusCodes = statusCodes;
		this.parameters = parameters;
		this.representations = representations;
	}

	public List<Integer> getStatusCodes() {
		return statusCodes;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public List<Representation> getRepresentations() {
		return representations;
	}

	public int getRepresentationCount() {
		return representations.size();
	}

	public boolean hasRepresentations() {
		return !representations.isEmpty();
	}
}
