/* Stand-in for the Orchestra platform's service registry: the services of the server by name. */
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceRegistry {
	private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	/** registers the instance of a service; done by the server's start */
	public static void registerServiceInstance(String name, Object instance) {
		services.put(name, instance);
	}

	/** the service of that name, null when absent */
	public static <T> T getServiceInstance(String name, Class<T> type) {
		Object service = services.get(name);
		return type.isInstance(service) ? type.cast(service) : null;
	}
}
