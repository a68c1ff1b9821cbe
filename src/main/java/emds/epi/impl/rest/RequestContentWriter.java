/*
 * Builds the HTTP request body for a representation and attaches it to an Apache HttpClient
 * RequestBuilder. The representation's media type picks one of three paths. Multipart form data is
 * built part by part from request properties, and a URL-encoded form is built from the same
 * parameters. Any other type sends the Message stored under "MSG", serialized or streamed.
 * JavaMail content types are translated to HttpClient content types, keeping their parameters.
 * When enabled in the constructor, entries of the "DYNAMIC_QUERY_PARAMETERS" map are appended
 * after the declared parameters in both form paths.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.stream.BinaryMessageSerializer;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Base64Binary;
import emds.util.MimeHelper;
import emds.util.PropertyMap;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

public class RequestContentWriter extends ContentHandler {

	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private final Representation repr;
	/**
	 * When true, both form writers append the non-empty entries of the DYNAMIC_QUERY_PARAMETERS
	 * property map.
	 */
	private final boolean addAdditionalQueryParameters;

	public RequestContentWriter(RestSerializerBuilder serializerBuilder, Representation repr, 
			boolean addAdditionalQueryParameters)
			throws ConfigurationException {
		// The superclass receives the media type and message content type of the same
		// representation.
		super(serializerBuilder, repr.getMediaType(), repr.getContentType());
		this.repr = repr;
		this.addAdditionalQueryParameters =addAdditionalQueryParameters;
	}

	public void writeContent(RequestBuilder requestBuilder,
			Map<String, Object> requestProperties, javax.mail.internet.ContentType contentType) throws EpiBaseException {
		try {
			String mediaType = repr.getMediaType();
			// The media type is compared exactly, so a value with parameters or different letter
			// case falls through to the message branch.
			if ( "multipart/form-data".equals(mediaType)) {
				HttpEntity entity = writeMultiPartParameters(contentType, requestProperties);
				requestBuilder.setEntity(entity);
			}
			else if ("application/x-www-form-urlencoded".equals(mediaType)) {
				EntityBuilder entityBuilder = EntityBuilder.create();
				// This branch, like the multipart one, requires a non-null contentType. A null
				// would surface as TechnicalException through the generic catch below.
				org.apache.http.entity.ContentType ct = translateContentType(contentType);
				entityBuilder.setContentType(ct);
				// Without a charset parameter the form text is encoded as UTF-8, e.g. plain
				// "application/x-www-form-urlencoded" yields UTF-8.
				Charset charset = ct.getCharset();
				if (charset == null)
					charset = Consts.UTF_8;
				String content = writeQueryParametersUrlEncoded(requestProperties, charset);
				entityBuilder.setText(content);
				HttpEntity entity = entityBuilder.build();
				requestBuilder.setEntity(entity);
			}
			else {
				// The body message must sit under key "MSG"; if it is absent, this is reported as
				// a configuration error.
				Message msg = (Message) requestProperties.get("MSG");
				if (msg == null)
					throw new ConfigurationException("message expected to write http content");
	
				EntityBuilder builder = EntityBuilder.create();
				if (contentType != null) {
					builder.setContentType(translateContentType(contentType));
				}
	
				// serialize message content
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Structured messages are serialized into memory. Without a content type a
				// BinaryMessageSerializer is used; otherwise the serializer builder picks one for
				// the message type and content type.
				if (msg.isStructured()) {
					MessageSerializer serializer = (contentType == null) ? new BinaryMessageSerializer()
							: restSerializerBuilder.buildSerializer(repr.getContentType(), contentType);
					logger.fine("write message content to HTTP output stream");
					serializer.serializeMessage(msg, bos, null);
					builder.setBinary(bos.toByteArray());
	
				} else {
					// Non-structured messages are sent from their stream without buffering.
					StreamRepresentation streamMsg = msg.getContent(StreamRepresentation.class);
					builder.setStream(streamMsg.getStream());
				}
	
				// write data
				HttpEntity entity = builder.build();
				requestBuilder.setEntity(entity);
			}
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException("Failed to write HTTP content", e, true);
		}
	}

	/**
	 * Copies each parameter of the parsed type into a name/value pair. For example, "text/plain;
	 * charset=ISO-8859-1" becomes base "text/plain" with the pair charset=ISO-8859-1. The array is
	 * sized by parList.size() and filled in enumeration order.
	 */
	private static org.apache.http.entity.ContentType translateContentType(ContentType contentType) {
		String baseType = contentType.getBaseType();
		ParameterList parList = contentType.getParameterList();
		if ( parList == null )
			return org.apache.http.entity.ContentType.create(baseType);
		NameValuePair[] pars = new NameValuePair[parList.size()];
		Enumeration<String> names = parList.getNames();
		for (int index = 0; names.hasMoreElements(); index++) {
			String name = names.nextElement();
			String value = parList.get(name);
			pars[index] = new BasicNameValuePair(name, value);
		}
		return org.apache.http.entity.ContentType.create(baseType, pars);
	}

	/**
	 * String variant: null maps to application/octet-stream, and text that does not parse becomes
	 * ConfigurationException.
	 */
	private static org.apache.http.entity.ContentType translateContentType(String contentTypeText)
			throws EpiBaseException {

		if ( contentTypeText == null )
			return org.apache.http.entity.ContentType.APPLICATION_OCTET_STREAM;
		try {
			return translateContentType(new ContentType(contentTypeText));
		} catch (ParseException e) {
			throw new ConfigurationException("invalid content type " + contentTypeText);
		}
	}

	/**
	 * Declared representation parameters are added first, in declaration order, then the dynamic
	 * ones.
	 */
	public HttpEntity writeMultiPartParameters(javax.mail.internet.ContentType contentType, Map<String, Object> requestProperties) 
			throws EpiBaseException {
		org.apache.http.entity.mime.MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setContentType(translateContentType(contentType));
		for ( Parameter par : repr.getParameters() ) {
			String parName = par.getName();
			
			// A repeating parameter adds one text part per value, all under the same name; e.g.
			// values ["a","b"] for "tag" yield two parts named "tag".
			if ( par.isRepeating()) {
				Object values = requestProperties.get(parName);
				if ( values != null ) {
					List<String> list = RestExecHelper.asStringList(values);
					for ( String sval : list )
						entityBuilder.addTextBody(parName, sval);
				}
			}
			else {
				// A missing non-repeating value adds no part; a warning is logged only for
				// required parameters.
				Object value = requestProperties.get(parName);
				if ( value != null )
					writeMultiPartParameter(entityBuilder, parName, value, par.getType());
				else {
					if ( logger.isLoggable(Level.WARNING) && par.isRequired())
						logger.warning("multi part parameter " + parName + " has no value!");
				}
			}
		}
		
		if ( addAdditionalQueryParameters ) { 
			PropertyMap dynamicQueryParameters = (PropertyMap)requestProperties.get("DYNAMIC_QUERY_PARAMETERS");
			if ( dynamicQueryParameters != null ) {
				Set<String> parameterNames = dynamicQueryParameters.keySet();
				for ( String parName : parameterNames ) {
					String value = dynamicQueryParameters.get(parName);
					// Null or empty dynamic values are dropped.
					if ( value != null && !value.isEmpty() ) 
						entityBuilder.addTextBody(parName, value);
				}
			}
		}
		return entityBuilder.build();
	}

	/**
	 * The part kind follows the value's class. Base64Binary becomes raw bytes, Message becomes a
	 * binary part with content type and filename, and anything else becomes text via toString.
	 */
	private void writeMultiPartParameter(org.apache.http.entity.mime.MultipartEntityBuilder entityBuilder, String parName, 
			Object value, String typeName) 
			throws EpiBaseException {
		if ( value instanceof Base64Binary ) {
			Base64Binary binary = (Base64Binary) value;
			entityBuilder.addBinaryBody(parName, binary.getContentBytes());
		}
		else if (value instanceof Message ) {
			Message msg = (Message)value;
			MessageProperties props = msg.getProperties();
			String contentType = MimeHelper.getContentType(props);
			StreamRepresentation content = null;

			try {
				// A content type from the message properties wins. Otherwise it is read from the
				// stream representation, which is then reused below instead of being fetched
				// again.
				if ( contentType == null ) {
					content = msg.getContent(StreamRepresentation.class);
					contentType = content.getContentType();
				}
				String filename = MimeHelper.getFilename(props);
				if ( filename != null && !filename.isEmpty() ) {
					try {
						// The filename becomes an RFC 2047 encoded word using UTF-8 and Q
						// encoding; on UnsupportedEncodingException the raw name is kept.
						filename = MimeUtility.encodeWord(filename, "UTF-8", "Q");
					} catch (UnsupportedEncodingException e) {
						logger.log(Level.WARNING, "invalid encoding UTF-8", e);
					}
				}
				// Binary messages are read fully into memory from their stream.
				if ( msg.isBinary() ) {
					if ( content == null )
						content = msg.getContent(StreamRepresentation.class);
					entityBuilder.addBinaryBody(parName, StreamHelper.readContent(content.getStream()), 
							translateContentType(contentType), filename);
				}
				else {
					Reference<MessageType> msgTypeRef = repr.getContentType();
					// contentType can still be null here. In that case the binary serializer is
					// used, and translateContentType(String) maps null to
					// application/octet-stream.
					MessageSerializer serializer =
							(contentType == null) ? new BinaryMessageSerializer() : 
						restSerializerBuilder.buildSerializer(msgTypeRef, contentType);
					logger.fine("write message content to HTTP output stream");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					serializer.serializeMessage(msg, bos, null);
					entityBuilder.addBinaryBody(parName, bos.toByteArray(), translateContentType(contentType), filename);
				}
			} catch (IOException e) {
				throw new TechnicalException("Failed to read multi part parameter " + parName, e, true);
			} finally {
				// Runs on success and on failure, so a stream representation fetched above is
				// released.
				ResourceHelper.close(content);
			}
		}
		else
			entityBuilder.addTextBody(parName, value.toString());
	}

	private String writeQueryParametersUrlEncoded(Map<String, Object> requestProperties, Charset charset) 
			throws ConfigurationException {
		List<Parameter> parameters = repr.getParameters();
		// Follows the same ordering, repeat and null rules as the multipart writer, but collects
		// pairs and formats them once.
		List<NameValuePair> parameterValues = new ArrayList<>(parameters.size());
		for (Parameter par : parameters) {
			String parName = par.getName();

			if ( par.isRepeating()) {
				Object values = requestProperties.get(parName);
				if ( values != null ) {
					List<String> list = RestExecHelper.asStringList(values);
					for ( String sval : list )
						parameterValues.add(new BasicNameValuePair(parName, sval));
				}
			}
			else {
				Object value = requestProperties.get(parName);
				if (value != null)
					parameterValues.add(new BasicNameValuePair(parName, value.toString()));
				else {
					if ( logger.isLoggable(Level.WARNING) && par.isRequired())
						logger.warning("query parameter " + parName + " has no value!");
				}
			}
		}

		if ( addAdditionalQueryParameters ) {  
			PropertyMap dynamicQueryParameters = (PropertyMap)requestProperties.get("DYNAMIC_QUERY_PARAMETERS");
			if ( dynamicQueryParameters != null ) {
				Set<String> parameterNames = dynamicQueryParameters.keySet();
				for ( String parName : parameterNames ) {
					String value = dynamicQueryParameters.get(parName);
					if ( value != null && !value.isEmpty() ) 
						parameterValues.add(new BasicNameValuePair(parName, value));
				}
			}
		}
		// Joins the pairs as name=value separated by &, percent-encoded in the given charset, e.g.
		// [("q","a b")] gives "q=a+b".
		return URLEncodedUtils.format(parameterValues, charset);

	}

}
