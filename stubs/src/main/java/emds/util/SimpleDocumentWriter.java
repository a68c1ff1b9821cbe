/* Stand-in for the Orchestra platform's simple XML document writer: a root element with simple elements inside. */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SimpleDocumentWriter {
	private final OutputStream out;
	private final XMLStreamWriter writer;
	private QName messageType;
	private boolean rootWritten;

	/** @param encoding the encoding of the written bytes */
	public SimpleDocumentWriter(OutputStream out, String encoding) throws TechnicalException {
		this.out = out;
		try {
			this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, encoding);
		} catch (XMLStreamException e) {
			throw new TechnicalException("failed to create XML writer", e, false);
		}
	}

	/** the XML declaration; the encoding must be the one given to the constructor */
	public void writeHeader(String encoding, String version) throws TechnicalException {
		try {
			writer.writeStartDocument(encoding, version);
		} catch (XMLStreamException e) {
			throw failed(e);
		}
	}

	public void writeNewline() throws TechnicalException {
		try {
			writer.writeCharacters("\n");
		} catch (XMLStreamException e) {
			throw failed(e);
		}
	}

	/** the name of the root element */
	public void setMessageType(QName messageType) {
		this.messageType = messageType;
	}

	/** opens the root element named by the message type; close() closes it */
	public void writeRoot() throws TechnicalException {
		if (messageType == null)
			throw new TechnicalException("no message type set for the root element", false);
		try {
			startElement(messageType);
			rootWritten = true;
		} catch (XMLStreamException e) {
			throw failed(e);
		}
	}

	/** an element with the value as its text; a null value gives an empty element */
	public void addSimpleElement(QName name, String value) throws TechnicalException {
		try {
			startElement(name);
			if (value != null)
				writer.writeCharacters(value);
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw failed(e);
		}
	}

	/** closes the root element and the document, and closes the output stream */
	public void close() throws EpiBaseException {
		try {
			if (rootWritten) {
				writer.writeEndElement();
				rootWritten = false;
			}
			writer.writeEndDocument();
			writer.flush();
			writer.close();
			out.close();
		} catch (XMLStreamException | IOException e) {
			throw failed(e);
		}
	}

	/** the elements are written without namespace: the callers' names have none */
	private void startElement(QName name) throws XMLStreamException {
		writer.writeStartElement(name.getLocalPart());
	}

	private static TechnicalException failed(Exception e) {
		return new TechnicalException("failed to write XML document", e, false);
	}
}
