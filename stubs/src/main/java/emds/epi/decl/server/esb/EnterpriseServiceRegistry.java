/* Stand-in for the Orchestra platform's enterprise service registry: keeps the registered URLs in memory and logs them. */
package emds.epi.decl.server.esb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class EnterpriseServiceRegistry {
	static Logger logger = Logger.getLogger("emds.runtime.esb");
	private final Map<String, List<String>> providers = new HashMap<String, List<String>>();

	public synchronized void registerServiceProvider(String scenarioId, String name, String description, String url) {
		logger.info("service provider " + name + " (" + description + "): " + url);
		providers.computeIfAbsent(scenarioId, id -> new ArrayList<String>()).add(url);
	}

	public synchronized void removeExternalServiceProviders(String scenarioId) {
		logger.info("service providers of " + scenarioId + " removed");
		providers.remove(scenarioId);
	}

	/** the URLs registered for a scenario */
	public synchronized List<String> getServiceProviderURLs(String scenarioId) {
		return new ArrayList<String>(providers.getOrDefault(scenarioId, new ArrayList<String>()));
	}
}
