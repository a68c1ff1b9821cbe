/* Stand-in for the Orchestra platform's landscape directory: an in-memory map of entries. */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Reference;

import java.util.HashMap;
import java.util.Map;

public class LandscapeDirectory {
	private final Map<Reference<?>, Object> entries = new HashMap<Reference<?>, Object>();

	public void addEntry(Reference<?> reference, Object entry) {
		entries.put(reference, entry);
	}

	public <T> T getConnectionFactory(Reference<?> reference, Class<T> factoryClass) throws ConfigurationException {
		Object entry = entries.get(reference);
		if (entry == null)
			throw new ConfigurationException("no landscape entry for " + reference);
		return factoryClass.cast(new ConnectionFactory(entry));
	}
}
