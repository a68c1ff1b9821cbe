/* Stand-in for the Orchestra platform's Reference: a scenario element's scenario id, type name and id. */
package emds.epi.decl.modell;

import java.util.Objects;

public class Reference<T> {
	private final String processScenarioID;
	private final String typeName;
	private final String id;

	public Reference(String processScenarioID, String typeName, String id) {
		this.processScenarioID = processScenarioID;
		this.typeName = typeName;
		this.id = id;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean hasType(String name) {
		return typeName.equals(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Reference))
			return false;
		Reference<?> other = (Reference<?>) obj;
		return processScenarioID.equals(other.processScenarioID) && typeName.equals(other.typeName) && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processScenarioID, typeName, id);
	}

	@Override
	public String toString() {
		return "{" + processScenarioID + ":" + typeName + "}" + id;
	}
}
