/* Stand-in for the Orchestra platform's binary deserializer: keeps the stream's bytes as the message content. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class BinaryMessageDeSerializer implements MessageDeSerializer {

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		try {
			return new Message(in.readAllBytes(), properties);
		} catch (IOException e) {
			throw new TechnicalException("failed to read binary message", e, false);
		}
	}
}
