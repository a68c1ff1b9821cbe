/* Stand-in for the Orchestra platform's binary serializer: copies the message's content stream. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryMessageSerializer implements MessageSerializer {

	@Override
	public void serializeMessage(Message message, OutputStream out, Object context) throws EpiBaseException {
		StreamRepresentation content = message.getContent(StreamRepresentation.class);
		try (InputStream in = content.getStream()) {
			in.transferTo(out);
			out.flush();
		} catch (IOException e) {
			throw new TechnicalException("failed to write binary message", e, false);
		} finally {
			content.close();
		}
	}
}
