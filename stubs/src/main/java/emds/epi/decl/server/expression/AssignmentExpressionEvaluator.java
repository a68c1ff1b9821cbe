/* Stand-in for the Orchestra platform's expression engine: copies each assignment's source variable, no expression language. */
package emds.epi.decl.server.expression;

import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class AssignmentExpressionEvaluator {
	private final List<Assignment> assignments;

	/** the interface, parameter lists and namespaces would type and compile expressions: not evaluated by this stand-in */
	public AssignmentExpressionEvaluator(ServiceInterface serviceInterface, List<Assignment> assignments,
			List<Parameter> sourceParameters, List<Parameter> targetParameters, Map<String, String> namespaces) {
		this.assignments = assignments;
	}

	public void evaluate(VariableContainer source, VariableContainer target) {
		for (Assignment assignment : assignments) {
			Object value = source.getVariable(assignment.getSource());
			if (value != null)
				target.setVariable(assignment.getTarget(), value);
		}
	}
}
