/* Stand-in for the Orchestra platform's scenario context of an error. */
package emds.epi.decl.server.event;

public class ScenarioContext {
	private String name;
	private String reference;
	private ProcessContext processor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ProcessContext getProcessor() {
		return processor;
	}

	public void setProcessor(ProcessContext processor) {
		this.processor = processor;
	}
}
