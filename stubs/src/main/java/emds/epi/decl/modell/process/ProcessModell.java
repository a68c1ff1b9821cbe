/* Stand-in for the Orchestra platform's process model: only what the REST module calls. */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ScenarioElement;
import emds.util.type.Parameter;

import java.util.List;

public class ProcessModell implements ScenarioElement {
	private final List<Parameter> properties;
	private final List<FlowObject> flowObjects;

	public ProcessModell(List<Parameter> properties, List<FlowObject> flowObjects) {
		this.properties = properties;
		this.flowObjects = flowObjects;
	}

	public List<Parameter> getProperties() {
		return properties;
	}

	public List<FlowObject> getFlowObjects() {
		return flowObjects;
	}

	/** mass-data processing is not rebuilt */
	public boolean isMassData() {
		return false;
	}
}
