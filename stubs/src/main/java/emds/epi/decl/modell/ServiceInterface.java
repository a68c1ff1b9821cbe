/* Stand-in for the Orchestra platform's service interface declaration: only what the REST module calls. */
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.List;

public class ServiceInterface implements ScenarioElement {
	private final String name;
	private final List<Parameter> requestParameters;
	private final List<Parameter> responseParameters;

	public ServiceInterface(String name, List<Parameter> requestParameters, List<Parameter> responseParameters) {
		this.name = name;
		this.requestParameters = requestParameters;
		this.responseParameters = responseParameters;
	}

	public String getName() {
		return name;
	}

	public List<Parameter> getRequestParameters() {
		return requestParameters;
	}

	public List<Parameter> getResponseParameters() {
		return responseParameters;
	}
}
