/* Stand-in for the Orchestra platform's start event: only what the REST module calls. */
package emds.epi.decl.modell.process;

public class EventStart extends FlowObject {
	private final String trigger;

	/** @param trigger the event that starts the process, null for a start by call */
	public EventStart(int id, String trigger) {
		super(id);
		this.trigger = trigger;
	}

	public String getTrigger() {
		return trigger;
	}
}
