/* Stand-in for the Orchestra platform's message properties (e.g. Content-Type, FILENAME). */
package emds.epi.decl.server.message;

import java.util.HashMap;
import java.util.Map;

public class MessageProperties {
	private final Map<String, String> properties;

	public MessageProperties(Map<String, String> properties) {
		this.properties = new HashMap<String, String>(properties);
	}

	public String get(String name) {
		return properties.get(name);
	}
}
