/* Stand-in for the Orchestra platform's WADL exporter: writes the WADL model as a WADL 2009 document. */
package emds.epi.decl.modell.wadl;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLExporter {
	private static final String WADL_NS = "http://wadl.dev.java.net/2009/02";

	private final XMLStreamWriter writer;
	private final String encoding;

	public XMLExporter(XMLStreamWriter writer, String encoding) {
		this.writer = writer;
		this.encoding = encoding;
	}

	public void writeResources(Resources resources) throws XMLStreamException {
		writer.writeStartDocument(encoding, "1.0");
		writer.setDefaultNamespace(WADL_NS);
		writer.writeStartElement(WADL_NS, "application");
		writer.writeDefaultNamespace(WADL_NS);
		writer.writeStartElement(WADL_NS, "resources");
		writeAttribute("base", resources.getBase());
		for (Resource resource : resources.getResources())
			writeResource(resource);
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
	}

	private void writeResource(Resource resource) throws XMLStreamException {
		writer.writeStartElement(WADL_NS, "resource");
		writeAttribute("path", resource.getPath());
		writeParameters(resource.getParameters());
		for (AbstractMethod method : resource.getMethods())
			writeMethod(method);
		writer.writeEndElement();
	}

	private void writeMethod(AbstractMethod method) throws XMLStreamException {
		writer.writeStartElement(WADL_NS, "method");
		writeAttribute("name", method.getName().name());
		Doc doc = method.getDoc();
		if (doc != null) {
			writer.writeStartElement(WADL_NS, "doc");
			if (doc.hasTitle())
				writer.writeAttribute("title", doc.getTitle());
			if (doc.getContent() != null)
				writer.writeCharacters(doc.getContent());
			writer.writeEndElement();
		}
		Request request = method.getRequest();
		if (request != null) {
			writer.writeStartElement(WADL_NS, "request");
			writeParameters(request.getParameters());
			writeRepresentations(request.getRepresentations());
			writer.writeEndElement();
		}
		for (Response response : method.getResponses()) {
			writer.writeStartElement(WADL_NS, "response");
			List<Integer> codes = response.getStatusCodes();
			if (codes != null && !codes.isEmpty())
				writer.writeAttribute("status", codes.stream().map(String::valueOf).collect(Collectors.joining(" ")));
			writeParameters(response.getParameters());
			writeRepresentations(response.getRepresentations());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	private void writeRepresentations(List<Representation> representations) throws XMLStreamException {
		if (representations == null)
			return;
		for (Representation representation : representations) {
			writer.writeStartElement(WADL_NS, "representation");
			writeAttribute("mediaType", representation.getMediaType());
			writeParameters(representation.getParameters());
			writer.writeEndElement();
		}
	}

	private void writeParameters(List<Parameter> parameters) throws XMLStreamException {
		if (parameters == null)
			return;
		for (Parameter parameter : parameters) {
			writer.writeStartElement(WADL_NS, "param");
			writeAttribute("name", parameter.getName());
			if (parameter.getStyle() != null)
				writer.writeAttribute("style", parameter.getStyle().name());
			writeAttribute("type", parameter.getType());
			writer.writeAttribute("required", String.valueOf(parameter.isRequired()));
			writer.writeAttribute("repeating", String.valueOf(parameter.isRepeating()));
			writeAttribute("default", parameter.getDefaultValue());
			writer.writeEndElement();
		}
	}

	/** writes the attribute unless the value is null */
	private void writeAttribute(String name, String value) throws XMLStreamException {
		if (value != null)
			writer.writeAttribute(name, value);
	}
}
