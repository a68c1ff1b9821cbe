/*
 * Reads the body of an HTTP request for a declared operation. read first rejects a request without
 * a body when content is expected. Form-encoded and multipart bodies go to the ParameterReader,
 * whose parameter map is returned. Any other body is deserialized into a Message by a deserializer
 * chosen from the Content-Type, then stored in vars under "MSG", and null is returned. The input
 * stream is closed in the finally block on every path that opened it.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the content of a Http Request, either as form parameters or as a message.
 */
public class ContentReader extends ContentHandler {

	
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private final ParameterReader parameterReader;
	
	
	
	public ContentReader(RestSerializerBuilder serializerBuilder, ParameterReader parameterReader, String mediaType, Reference<MessageType> messageTypeRef) throws ConfigurationException {
		super(serializerBuilder,  mediaType, messageTypeRef);
		this.parameterReader = parameterReader;
	}
	
	public boolean match(HttpServletRequest req) throws ConfigurationException {
		String contentTypeText = req.getContentType();
		return super.match(contentTypeText);
	}

	/**
	 * A body is assumed when Content-Length is present and not the text "0". Without
	 * Content-Length, a body is assumed only when Transfer-Encoding is exactly "chunked".
	 */
	public static boolean hasContent(HttpServletRequest req) {
		String strLen = req.getHeader("Content-Length");
	    if (strLen != null) {
	        return !"0".equals(strLen);
	    } else {
	        String te = req.getHeader("Transfer-Encoding");
	        return "chunked".equals(te);
	    }
	}
	
	/**
	 * A prefix match, so a type followed by parameters such as a charset or a multipart boundary
	 * still counts as form content; a null type never does.
	 */
	private boolean contentHasParameters(String contentTypeText) {
		return (contentTypeText != null) && ((contentTypeText.startsWith("application/x-www-form-urlencoded")) || contentTypeText.startsWith("multipart/form-data"));  
	}
	
	

	public Map<String, Object> read(HttpServletRequest req, Map<String, Object> vars, boolean optimizeForMassData) throws EpiBaseException {
		logger.fine("read HTTP content");
		
		// A missing body fails with 400 only when a media type pattern is declared; otherwise
		// reading continues.
		if (!hasContent(req) && expectsContent()) {
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "missing content");
		}

		// read parameters from content, if the content type is a form.
		String contentTypeText = req.getContentType();
		ServletInputStream inputStream = null;
		
		try {
			if (contentHasParameters(contentTypeText)) 
				return parameterReader.readParametersFromContent( vars, req);

			MessageDeSerializer deserializer = restSerializerBuilder.buildDeSerializer(contentTypeText);
			
			inputStream = req.getInputStream();
			Message msg = deserializer.createMessageFromStream(inputStream, getMessageProps(req), optimizeForMassData);
			vars.put("MSG", msg);
			return null;
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException("failed to read http stream", e, false);
		} finally {
			ResourceHelper.close(inputStream);
		}
	}

	/**
	 * Gives the deserializer only the Content-Type, and only when the request has one, so the map
	 * may be empty.
	 */
	private Map<String, String> getMessageProps(HttpServletRequest req) {
		HashMap<String, String> props = new HashMap<>();
		if (req.getContentType() != null)
			props.put("Content-Type", req.getContentType());
		return props;
	}

	
}
