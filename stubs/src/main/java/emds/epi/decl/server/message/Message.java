/* Stand-in for the Orchestra platform's Message: structured content (a DOM document) or bytes, with properties. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.TechnicalException;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Message {
	private final Object content;
	private final MessageProperties properties;

	/** @param content an org.w3c.dom.Document for a structured message, else the bytes */
	public Message(Object content, Map<String, String> properties) {
		this.content = content;
		this.properties = new MessageProperties(properties);
	}

	public boolean isStructured() {
		return content instanceof Document;
	}

	public boolean isBinary() {
		return !isStructured();
	}

	public MessageProperties getProperties() {
		return properties;
	}

	/** the content as a Document or as a StreamRepresentation (a structured message gives its XML) */
	public <T> T getContent(Class<T> type) throws TechnicalException {
		if (type.isInstance(content))
			return type.cast(content);
		if (type == StreamRepresentation.class)
			return type.cast(new StreamRepresentation(getBytes(), properties.get("Content-Type")));
		throw new TechnicalException("message content is no " + type.getName(), false);
	}

	private byte[] getBytes() throws TechnicalException {
		if (content instanceof byte[])
			return (byte[]) content;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Document) content), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new TechnicalException("failed to write message", e, false);
		}
	}
}
