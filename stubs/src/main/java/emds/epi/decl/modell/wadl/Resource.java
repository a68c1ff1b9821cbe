/* Stand-in for the Orchestra platform's WADL model: one resource, its path template and methods. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public class Resource {
	private final String path;
	private final List<Parameter> parameters;
	private final List<AbstractMethod> methods;

	public Resource(String path, List<Parameter> parameters, List<AbstractMethod> methods) {
		this.path = path;
		this.parameters = parameters;
		this.methods = methods;
	}

	public String getPath() {
		return path;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public List<AbstractMethod> getMethods() {
		return methods;
	}

	public int getMethodCount() {
		return methods.size();
	}
}
