/* Stand-in for the Orchestra platform's JSON serializer: writes a message's DOM document as JSON. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * &lt;Person&gt;&lt;ident&gt;7&lt;/ident&gt;&lt;/Person&gt; becomes {"Person":{"ident":"7"}}: an element with only text
 * becomes a string, one with child elements an object, repeated child names an array.
 */
public class JsonSerializer implements MessageSerializer {
	private String scenarioId;

	public void configure(String scenarioId, JsonSerializerConfig config) {
		this.scenarioId = scenarioId;
	}

	@Override
	public void serializeMessage(Message message, OutputStream out, Object context) throws EpiBaseException {
		Document document = message.getContent(Document.class);
		Element root = document.getDocumentElement();
		try {
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			writer.beginObject();
			writer.name(nameOf(root));
			writeValue(writer, root);
			writer.endObject();
			writer.flush();
		} catch (IOException e) {
			throw new TechnicalException("failed to write JSON message (scenario " + scenarioId + ")", e, false);
		}
	}

	private static void writeValue(JsonWriter writer, Element element) throws IOException {
		Map<String, List<Element>> children = new LinkedHashMap<String, List<Element>>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				children.computeIfAbsent(nameOf(node), k -> new ArrayList<Element>()).add((Element) node);
		}
		if (children.isEmpty()) {
			writer.value(element.getTextContent());
			return;
		}
		writer.beginObject();
		for (Map.Entry<String, List<Element>> entry : children.entrySet()) {
			writer.name(entry.getKey());
			List<Element> elements = entry.getValue();
			if (elements.size() == 1) {
				writeValue(writer, elements.get(0));
			} else {
				writer.beginArray();
				for (Element child : elements)
					writeValue(writer, child);
				writer.endArray();
			}
		}
		writer.endObject();
	}

	/** the local name, without a namespace prefix */
	private static String nameOf(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
