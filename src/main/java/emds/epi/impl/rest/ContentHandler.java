/*
 * Base for the request reader and response writer. It holds the declared media type pattern, the
 * message type reference and the serializer builder, and decides whether a content type fits the
 * declaration. The pattern is parsed once in the constructor, which throws ConfigurationException
 * for an invalid media type.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.util.MimeTypePattern;

public abstract class ContentHandler {

	protected MimeTypePattern mediaTypePattern;
	protected Reference<MessageType> messageTypeRef;
	protected final RestSerializerBuilder restSerializerBuilder;


	protected ContentHandler(RestSerializerBuilder restSerializerBuilder, String mediaType, Reference<MessageType> messageTypeRef) throws ConfigurationException {
		super();
		this.restSerializerBuilder = restSerializerBuilder;
		this.mediaTypePattern = MimeTypePattern.parsePattern(mediaType);
		this.messageTypeRef = messageTypeRef;
	}
	


	/**
	 * A null pattern means no content is declared, and both match methods then accept any content
	 * type.
	 */
	public boolean expectsContent() {
		return mediaTypePattern != null;
	}
	
	public String getDefaultContentType() {
		if (mediaTypePattern != null)
			return mediaTypePattern.getDefaultContentType();
		return null;
	}
	
	/**
	 * query if HttpRequest matches this declaration. The functon returns false
	 * if and only if the Content-Type is set and ist content does not match this 
	 * content declaration.
	 * 
	 * @throws ConfigurationException
	 */
	public boolean match(String contentTypeText) throws ConfigurationException {
		if (contentTypeText == null)
			return true;
		if (mediaTypePattern == null)
			return true;
		return mediaTypePattern.matches(contentTypeText); 
	}
	
	
	/**
	 * Also requires the content type to satisfy the client's Accept header; an Accept list with no
	 * patterns accepts everything.
	 */
	public boolean match(String contentTypeText, AcceptedMediaTypes acceptedMediaTypes) throws ConfigurationException {
		return match(contentTypeText) && acceptedMediaTypes.isAcceptable(contentTypeText);
	}
	


}
