/* Stand-in for the Orchestra platform's process flow object: only what the REST module calls. */
package emds.epi.decl.modell.process;

public abstract class FlowObject {
	private final int id;

	protected FlowObject(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
