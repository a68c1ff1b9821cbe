/* Stand-in for the Orchestra platform's LocalVars: a VariableContainer over a map. */
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.HashMap;
import java.util.Map;

public class LocalVars implements VariableContainer {
	private final Map<String, Object> variables;
	private ErrorObject defaultError;

	public LocalVars() {
		this(new HashMap<String, Object>());
	}

	public LocalVars(Map<String, Object> variables) {
		this.variables = variables;
	}

	/** change tracking is not rebuilt: nothing to forget */
	public void invalidateChangeSet() {
	}

	@Override
	public Object getVariable(String name) {
		return variables.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	@Override
	public Map<String, Object> getProperties() {
		return variables;
	}

	@Override
	public ErrorObject getDefaultError() {
		return defaultError;
	}

	@Override
	public void setDefaultError(ErrorObject error) {
		this.defaultError = error;
	}
}
