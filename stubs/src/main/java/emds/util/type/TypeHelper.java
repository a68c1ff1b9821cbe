/* Stand-in for the Orchestra platform's TypeHelper: only what the REST module calls. */
package emds.util.type;

import java.util.ArrayList;
import java.util.List;

public abstract class TypeHelper {
	public static final int INPUT_FILTER = 1;
	public static final int OUTPUT_FILTER = 2;

	/** the input or the output parameters of the list; the flag is not evaluated by this stand-in */
	public static List<Parameter> filterParameters(List<Parameter> parameters, int filter, boolean flag) {
		List<Parameter> result = new ArrayList<Parameter>();
		for (Parameter parameter : parameters) {
			if (filter == INPUT_FILTER ? parameter.isInput() : parameter.isOutput())
				result.add(parameter);
		}
		return result;
	}
}
