/* Stand-in for the Orchestra platform's WADL model: the resources of a REST service or client. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public class Resources {
	private final String base;
	private final List<Resource> resources;

	public Resources(String base, List<Resource> resources) {
		this.base = base;
		this.resources = resources;
	}

	public String getBase() {
		return base;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public int getResourceCount() {
		return resources.size();
	}
}
