/* Stand-in for the Orchestra platform's persistence service: the deployed scenarios, in memory. */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenarioReader;

import java.util.Map;

public class PersistenceService {
	private final Map<String, ProcessScenarioReader> scenarios;

	public PersistenceService(Map<String, ProcessScenarioReader> scenarios) {
		this.scenarios = scenarios;
	}

	public ProcessScenarioReader getProcessScenarioReader(String scenarioId) throws ConfigurationException {
		ProcessScenarioReader reader = scenarios.get(scenarioId);
		if (reader == null)
			throw new ConfigurationException("scenario " + scenarioId + " is not deployed");
		return reader;
	}
}
