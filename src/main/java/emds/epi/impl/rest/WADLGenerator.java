/*
 * Serves the service's resource declaration as a WADL XML document. RestServiceImpl makes it the
 * only method handler of its "/" resource, and match accepts only a GET whose query string is
 * exactly "wadl" and that has no path info. process streams decl's resources through XMLExporter
 * onto a UTF-8 StAX writer over the response stream, then closes both. On any exception it prints
 * the stack trace and sets status 500.
 */
package emds.epi.impl.rest;

import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.XMLExporter;
import emds.util.OrchestraFactoryLoader;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class WADLGenerator implements MethodHandler {
	private final RestServiceConfig decl;

	public WADLGenerator(RestServiceConfig decl) {
		this.decl = decl;
	}

	@Override
	public MethodName getMethodName() {
		return MethodName.GET;
	}

	@Override
	public boolean match(MethodName methodName, Map<String, Object> vars, String uriExt, String uriQuery) {
		return (methodName == MethodName.GET) && "wadl".equals(uriQuery) && (uriExt == null);
	}

	@Override
	public void process(Map<String, Object> vars, String uriExt, String uriQuery, HttpServletRequest req, HttpServletResponse response) {
		try {
			OutputStream outStream = response.getOutputStream();
			String encoding = "UTF-8";
			response.setContentType("text/xml; charset=UTF-8");
			XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
			XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(outStream, "UTF-8");
			XMLExporter writer = new XMLExporter(xmlWriter, encoding);
			writer.writeResources(decl.getResources());
			xmlWriter.close();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
