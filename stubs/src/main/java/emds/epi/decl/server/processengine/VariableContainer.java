/* Stand-in for the Orchestra platform's VariableContainer: a process's variables and its default error. */
package emds.epi.decl.server.processengine;

import java.util.Map;

public interface VariableContainer {
	Object getVariable(String name);

	void setVariable(String name, Object value);

	Map<String, Object> getProperties();

	ErrorObject getDefaultError();

	void setDefaultError(ErrorObject error);
}
