/* Stand-in for the Orchestra platform's scenario repository: an in-memory scenario. */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

public class ProcessScenarioReader {
	private final Map<Reference<?>, Object> elements = new HashMap<Reference<?>, Object>();

	public <T> void add(Reference<T> reference, T element) {
		elements.put(reference, element);
	}

	@SuppressWarnings("unchecked")
	public <T> T load(Reference<T> reference) throws ConfigurationException {
		Object element = elements.get(reference);
		if (element == null)
			throw new ConfigurationException("scenario element not found: " + reference);
		return (T) element;
	}
}
