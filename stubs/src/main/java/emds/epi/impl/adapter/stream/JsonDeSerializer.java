/* Stand-in for the Orchestra platform's JSON deserializer: maps a JSON object with one member to a DOM document. */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {"Person":{"ident":"7","name":"Doe"}} becomes &lt;Person&gt;&lt;ident&gt;7&lt;/ident&gt;&lt;name&gt;Doe&lt;/name&gt;&lt;/Person&gt;:
 * objects become child elements, an array becomes repeated elements of the member's name, primitives become text.
 */
public class JsonDeSerializer implements MessageDeSerializer {
	private String scenarioId;

	/** @param config the in.json configuration (nothing of it is evaluated by this stand-in) */
	public void configure(String scenarioId, Object config) {
		this.scenarioId = scenarioId;
	}

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		try {
			JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			if (!json.isJsonObject() || json.getAsJsonObject().size() != 1)
				throw new TechnicalException("JSON message must be an object with one member (scenario " + scenarioId + ")", false);
			Map.Entry<String, JsonElement> root = json.getAsJsonObject().entrySet().iterator().next();
			if (root.getValue().isJsonArray())
				throw new TechnicalException("the root member of a JSON message must not be an array", false);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().newDocument();
			addMember(document, document, root.getKey(), root.getValue());
			return new Message(document, properties);
		} catch (JsonParseException | DOMException | ParserConfigurationException e) {
			throw new TechnicalException("failed to read JSON message (scenario " + scenarioId + ")", e, false);
		}
	}

	private static void addMember(Document document, Node parent, String name, JsonElement value) {
		if (value.isJsonArray()) {
			for (JsonElement item : value.getAsJsonArray())
				addMember(document, parent, name, item);
			return;
		}
		Element element = document.createElement(name);
		parent.appendChild(element);
		if (value.isJsonObject()) {
			JsonObject object = value.getAsJsonObject();
			for (Map.Entry<String, JsonElement> member : object.entrySet())
				addMember(document, element, member.getKey(), member.getValue());
		} else if (value.isJsonPrimitive()) {
			element.setTextContent(value.getAsString());
		}
		// JSON null: an empty element
	}
}
