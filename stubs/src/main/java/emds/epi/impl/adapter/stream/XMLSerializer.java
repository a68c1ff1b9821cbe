/* Stand-in for the Orchestra platform's XML serializer: writes a message's DOM document as XML. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLSerializer implements MessageSerializer {
	private String scenarioId;
	private XMLSerializerConfig config;

	public void configure(String scenarioId, XMLSerializerConfig config) {
		this.scenarioId = scenarioId;
		this.config = config;
	}

	@Override
	public void serializeMessage(Message message, OutputStream out, Object context) throws EpiBaseException {
		Document document = message.getContent(Document.class);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, config.getEncoding());
			transformer.transform(new DOMSource(document), new StreamResult(out));
			out.flush();
		} catch (TransformerException | IOException e) {
			throw new TechnicalException("failed to write XML message (scenario " + scenarioId + ")", e, false);
		}
	}
}
