/* Stand-in for the Orchestra platform's REST declaration: the base of RestServiceConfig and RestClientConfig. */
package emds.epi.decl.modell;

import emds.epi.decl.modell.wadl.Resources;
import emds.epi.impl.adapter.stream.JsonSerializerConfig;
import emds.epi.impl.adapter.stream.XMLSerializerConfig;

public abstract class RestServiceDeclaration implements ScenarioElement {
	private final Resources resources;
	private final XMLSerializerConfig xmlConfig = new XMLSerializerConfig();
	private final JsonSerializerConfig jsonConfig = new JsonSerializerConfig();

	protected RestServiceDeclaration(Resources resources) {
		this.resources = resources;
	}

	public abstract String getProcessScenarioID();

	public Resources getResources() {
		return resources;
	}

	/** the serializer configuration for in.xml, out.xml, in.json or out.json */
	public Object getSerializerConfig(String key) {
		return key.endsWith(".json") ? jsonConfig : xmlConfig;
	}
}
