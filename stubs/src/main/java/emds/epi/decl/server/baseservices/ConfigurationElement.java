/* Stand-in for the Orchestra platform's ConfigurationElement: an element of a service's XML configuration. */
package emds.epi.decl.server.baseservices;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationElement {
	private final Element element;

	public ConfigurationElement(Element element) {
		this.element = element;
	}

	/** the configuration of a service, read from its XML text */
	public static ConfigurationElement parse(String xml) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		return new ConfigurationElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	/** the first child element of that name, null when there is none */
	public ConfigurationElement getChild(String name) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName()))
				return new ConfigurationElement((Element) node);
		}
		return null;
	}

	public String getAttribute(String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}
}
