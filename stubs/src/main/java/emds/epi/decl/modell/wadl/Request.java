/* Stand-in for the Orchestra platform's WADL model: the request of a method. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public class Request {
	private final List<Parameter> parameters;
	private final List<Representation> representations;
	private final boolean dynamicQueryParameters;

	public Request(List<Parameter> parameters, List<Representation> representations, boolean dynamicQueryParameters) {
		this.parameters = parameters;
		this.representations = representations;
		this.dynamicQueryParameters = dynamicQueryParameters;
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

	public boolean isDynamicQueryParameters() {
		return dynamicQueryParameters;
	}
}
