/* Stand-in for the Orchestra platform's XML message deserializer: parses the stream into a DOM document. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMessageDeSerializer implements MessageDeSerializer {
	private String scenarioId;

	/** @param config the in.xml configuration (nothing of it is evaluated by this stand-in) */
	public void configure(String scenarioId, Object config) {
		this.scenarioId = scenarioId;
	}

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			Document document = builder.parse(in);
			return new Message(document, properties);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new TechnicalException("failed to parse XML message (scenario " + scenarioId + ")", e, false);
		}
	}
}
