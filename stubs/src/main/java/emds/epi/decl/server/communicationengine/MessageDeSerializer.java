/* Stand-in for the Orchestra platform's message deserializer interface. */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public interface MessageDeSerializer {
	Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException;
}
