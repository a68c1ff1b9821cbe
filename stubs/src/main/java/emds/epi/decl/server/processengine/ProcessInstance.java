/* Stand-in for the Orchestra platform's process instance: its variables and the actions run at its end. */
package emds.epi.decl.server.processengine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ProcessInstance {
	private final VariableContainer variables;
	private final List<Consumer<ProcessInstance>> endActions = new ArrayList<Consumer<ProcessInstance>>();

	public ProcessInstance(VariableContainer variables) {
		this.variables = variables;
	}

	public VariableContainer getVariables() {
		return variables;
	}

	public void registerProcessAction(ProcessAction action, Consumer<ProcessInstance> handler) {
		endActions.add(handler);
	}

	/** ends the instance: each PROCESS_END action gets it */
	void end() {
		for (Consumer<ProcessInstance> action : endActions)
			action.accept(this);
	}
}
