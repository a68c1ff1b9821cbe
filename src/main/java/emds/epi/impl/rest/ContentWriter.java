/*
 * Writes the "MSG" variable of the response variables as the HTTP response body. It takes the
 * content type from the response variables or falls back to the declared default, and lets the
 * ParameterWriter emit headers. A structured message is then serialized with a serializer chosen
 * by message type and content type. An unstructured message's stream is copied instead, with
 * Content-Length set when known. All header values are set before the output stream is obtained,
 * since a servlet response ignores header changes once committed.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class ContentWriter extends ContentHandler {

	
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private final ParameterWriter parameterWriter;

	
	public ContentWriter(RestServiceBuilder serializerBuilder, ParameterWriter parameterWriter, String mediaType, Reference<MessageType> messageTypeRef) throws ConfigurationException {
		super(serializerBuilder, mediaType, messageTypeRef);
		this.parameterWriter = parameterWriter;
	}

	
	public void write(VariableContainer responseVars, HttpServletResponse response ) throws EpiBaseException { 
		Message msg = (Message) responseVars.getVariable("MSG");
		// A missing result message is reported as HTTP 204 through an HttpException.
		if (msg == null)
		    throw new HttpException(HttpServletResponse.SC_NO_CONTENT,  "Missing result MSG");
		
		
	    String contentTypeText = RestExecHelper.getContentTypeString(responseVars);
	    if (contentTypeText == null) {
	    	contentTypeText = getDefaultContentType();
        }
        
	    // When the writer maps a Content-Type header variable, the resolved type goes into the
	    // "ContentType" variable for writeParameters to emit. Otherwise it is set directly on the
	    // response.
	    if (parameterWriter.hasHeaderVariable("Content-Type"))
        	responseVars.setVariable("ContentType", contentTypeText);
        
	    logger.fine("write HTTP response of type " + contentTypeText);
        if (!parameterWriter.hasHeaderVariable("Content-Type"))
        	response.setContentType(contentTypeText);
				
		parameterWriter.writeParameters(responseVars, response);
		
	    ServletOutputStream outputStream = null;
		try {
			if (msg.isStructured()) {
				MessageSerializer serializer = restSerializerBuilder.buildSerializer(messageTypeRef, contentTypeText);
				outputStream = response.getOutputStream();
				serializer.serializeMessage(msg, outputStream, null);
			} else {
				StreamRepresentation streamMsg = msg.getContent(StreamRepresentation.class);
			    long contentLength = streamMsg.getContentLength();
			    // A negative length is treated as unknown, and no length header is set. If the
			    // writer maps Content-Length and that variable has a value, the length is left to
			    // writeParameters.
			    if ((contentLength >= 0) ) { 
	    			Object contentLenVal = responseVars.getVariable("ContentLength");
			    	if ((contentLenVal == null) || !parameterWriter.hasHeaderVariable("Content-Length")) {
	    		    	// setContentLength takes an int, so larger lengths are sent as header
	    		    	// text; for example, 3000000000 bytes becomes "3000000000".
	    		    	if (contentLength <= Integer.MAX_VALUE)
	    		    		response.setContentLength((int)contentLength);
	    		    	else 	
	    		    		response.setHeader("Content-Length", Long.toString(contentLength));
			    	}
			    }

				try {
					outputStream = response.getOutputStream();
					StreamHelper.copyToStream(streamMsg.getStream(), outputStream);		
				} finally {
					if (streamMsg != null)
						streamMsg.close();
					
				}
			}
			     
		} catch (IOException e) {
			throw new TechnicalException("failed to write response", e, false);
		} finally  {
			ResourceHelper.close(outputStream);
		}
	}



	
}
