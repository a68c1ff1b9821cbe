/* Stand-in for the Orchestra platform's typed parameter of an interface or process: only what the REST module needs. */
package emds.util.type;

public class Parameter {
	private final String name;
	private final boolean input;
	private final boolean output;

	public Parameter(String name, boolean input, boolean output) {
		this.name = name;
		this.input = input;
		this.output = output;
	}

	public boolean isInput() {
		return input;
	}

	public boolean isOutput() {
		return output;
	}

	@Override
	public String toString() {
		return name;
	}
}
