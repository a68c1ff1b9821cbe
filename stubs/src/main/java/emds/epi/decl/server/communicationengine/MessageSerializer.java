/* Stand-in for the Orchestra platform's message serializer interface. */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;

public interface MessageSerializer {
	/** @param context not used by the REST module (always null) */
	void serializeMessage(Message message, OutputStream out, Object context) throws EpiBaseException;
}
