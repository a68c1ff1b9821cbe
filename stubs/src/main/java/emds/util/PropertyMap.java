/* Stand-in for the Orchestra platform's PropertyMap: named text values. */
package emds.util;

import java.util.Map;
import java.util.Set;

public class PropertyMap {
	private final Map<String, String> properties;

	public PropertyMap(Map<String, String> properties) {
		this.properties = properties;
	}

	public Set<String> keySet() {
		return properties.keySet();
	}

	public String get(String name) {
		return properties.get(name);
	}
}
