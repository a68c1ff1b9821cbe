/* Stand-in for the Orchestra platform's assignment: a target variable set from a source variable. */
package emds.epi.decl.modell.process;

public class Assignment {
	private final String target;
	private final String source;

	public Assignment(String target, String source) {
		this.target = target;
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public String getSource() {
		return source;
	}
}
