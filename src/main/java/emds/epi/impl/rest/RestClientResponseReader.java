package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.wadl.HTTPStatus;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * class for dynamic response processing
 */
public class RestClientResponseReader {
  /**
   * basis class for logging
   */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private Response response;
	private final List<Integer> statusCodes;
	private final Set<String> mediaRange;
	private final RestSerializerBuilder restSerializerBuilder;

	/**
	 * default constructor
	 * @param restSerializerBuilder builder (factory) for the serializer
	 * @param response contains response description from WADL
	 */
	public RestClientResponseReader(RestSerializerBuilder restSerializerBuilder, Response response) {
		this.restSerializerBuilder = restSerializerBuilder;
		this.response = response;
		// A missing response description leaves both sets empty, so matches() accepts every status
		// code and the media range is empty.
		if (response == null) {
			statusCodes = Collections.emptyList();
			mediaRange = Collections.emptySet();
		}
		else {
			statusCodes = response.getStatusCodes();
			if (response.hasRepresentations()) {
				mediaRange = new HashSet<String>(response.getRepresentationCount());
				for (Representation repr : response.getRepresentations()) {
					String mediaType = repr.getMediaType();
					// A representation without a media type is entered as the wildcard range with
					// quality value 0.2 instead of an empty entry.
					if (mediaType == null || mediaType.isEmpty())
						mediaType = "*/*; q=0.2";
					mediaRange.add(mediaType);
				}
			}
			else
				mediaRange = Collections.emptySet();
		}
	}

	/**
	 * receive result form remote server
	 * @param statusCode result code from REST service
	 * @param httpResponse http response
	 * @param optimizeForMassData true if we optimize for large amounts of content data
	 * @return Map&lt;String,Object&gt; with result items
	 * @throws EpiBaseException On errors
	 */
	public Map<String,Object> receive(int statusCode, CloseableHttpResponse httpResponse, boolean optimizeForMassData) 
	throws EpiBaseException 
	{
	  // Without a response description an error status cannot be mapped, so it becomes an
	  // HttpException. Any other status yields only the status code.
	  if (response == null && HTTPStatus.isErrorCode(statusCode))
      throw new HttpException(statusCode);

    Map<String,Object> responseProps = new HashMap<String,Object>();
    // The status code is always in the result under HTTPStatusCode, even when nothing else is
    // read.
    responseProps.put("HTTPStatusCode", statusCode);
    if (response == null)
      return responseProps;

		// check if the response header contains headers which can be mapped to variables
		List<Parameter> parameters = response.getParameters();
		// Headers are mapped before the body checks below, so 204 and body-less responses still
		// return header variables.
		parseHeader(parameters, httpResponse, responseProps);	

		if (statusCode == 204) // response has no content by definition
		  return responseProps;
		
		if (!response.hasRepresentations())
		  return responseProps;
		
		HttpEntity entity = httpResponse.getEntity();
		if (entity == null) // e.g. 304 Not Modified
		  return responseProps;
		try {
		  Header contentEncoding = entity.getContentEncoding();
		  boolean isError = HTTPStatus.isErrorCode(statusCode);
		  InputStream is = entity.getContent();
		  Header contentType = entity.getContentType();
		  if (is != null) {
		    is = applyStreamFilter(is, contentEncoding);
		    Message message = readContent(is, contentType, optimizeForMassData);
		    responseProps.put("MSG", message);
		  }
		  else {
		    logger.warning((isError ? "http error stream" : "http input stream") + "is null, not content from server!");
		  }
		}
		catch (IOException e) {
		  // For an error status, a body that cannot be read is dropped and only the status and
		  // header values are returned, so the caller still sees the error code. For other
		  // statuses the read failure becomes a TechnicalException.
		  if (HTTPStatus.isErrorCode(statusCode))
		    return responseProps; // ignore error message body to force an error
		  
      throw new TechnicalException("failed to read HTTP content", e, true);
    }

		return responseProps;
	}

	  /**
	   * apply a filter for content encoding
	   * @param is input stream
	   * @param encodingHeader encoding header
	   * @return filtered stream
	   * @throws IOException under technical problems
	   * @throws EpiBaseException under logical problems
	   */
	  private InputStream applyStreamFilter(InputStream is, Header encodingHeader) throws IOException, EpiBaseException {
			// Without a Content-Encoding header the stream is returned unchanged. Values are
			// compared case-insensitively and must be a single coding, so a list such as "gzip,
			// identity" takes the unknown branch.
			if (encodingHeader != null) {
				String contentEncoding = encodingHeader.getValue();
				if ("gzip".equalsIgnoreCase(contentEncoding))
					return new GZIPInputStream(is);
				else if ("identity".equalsIgnoreCase(contentEncoding))
					return is;
				else if ("deflate".equalsIgnoreCase(contentEncoding))
					return new InflaterInputStream(is);
				else if ("compress".equalsIgnoreCase(contentEncoding))
					throw new ConfigurationException("Currently the compress encoding is not supported");
				else
				  throw new ConfigurationException("Unknown content encoding " + contentEncoding);
			}
			return is;
		}

	/**
	 * parse header and create items from it
	 * @param parameters list of REST parameters
	 * @param httpResponse http response
	 * @param responseProps item map
	 * @throws EpiBaseException On errors
	 */
	private void parseHeader(List<Parameter> parameters, CloseableHttpResponse httpResponse, Map<String,Object> responseProps) 
	throws EpiBaseException 
	{
		// The header dump is built only when FINE logging is on. One builder is reused by
		// resetting its length.
		if (logger.isLoggable(Level.FINE)) {
		  StringBuilder builder = new StringBuilder(200);
			HeaderIterator headerFields = httpResponse.headerIterator();
			while (headerFields.hasNext()) {
				Header header = headerFields.nextHeader();
				String headerName = header.getName();
				builder.setLength(0);
				builder.append("HTTP header ");
				builder.append(headerName);
				builder.append(": ");		
				String value = header.getValue(); 
				if (value != null)
					builder.append(value);
				logger.fine(builder.toString());
			}
		}

		// Only headers declared as parameters become variables. The variable name is derived from
		// the header name by RestHelper.makeVariableName.
		for (Parameter parameter : parameters) {
			String headerName = parameter.getName();
			String varName = RestHelper.makeVariableName(headerName);
			Header[] headers = httpResponse.getHeaders(headerName);
			if (headers.length == 0) 
				continue;

			// Repeating parameters collect every occurrence of the header into a JSON array
			// string.
			if (parameter.isRepeating()) {
				// Set-Cookie values are kept whole, one array item per header, because cookie
				// attributes such as Expires contain commas.
				if (headerName.equalsIgnoreCase("Set-Cookie")) {
					// special handling for Set-Cookie since the component is part of the header
					responseProps.put(varName, toJsonArray(headers));
				}
				else {
					List<String> svalues = new ArrayList<String>();
					for (Header header : headers)
						svalues.addAll(Arrays.asList(header.getValue().split(", *")));
					responseProps.put(varName, RestExecHelper.toJsonArray(svalues, parameter));
				}
			}
			else {
				// For a single-valued parameter only the first occurrence counts. An empty value
				// leaves the variable unset rather than storing an empty string.
				String sval = headers[0].getValue();
				if (sval != null && !sval.isEmpty()) {
					Object value = parseHeaderValue(parameter, sval);
					responseProps.put(varName, value);
				}
			}
		}
	}

	/**
	 * parse header value and perform transformation
	 * @param parameter parameter reference
	 * @param sval value from HTTP
	 * @return final header value
	 * @throws EpiBaseException On errors
	 */
	private static Object parseHeaderValue(Parameter parameter, String sval) throws EpiBaseException {
		// header is in RFC-1123 date/time format
		// ContentType, ContentLength, ContentMD5, Date ...
		if ("dateTime".equals(parameter.getType()))
			return HttpDateTimeParser.parseDateTimeHeader(sval);	
		else
			return RestExecHelper.translateValue(parameter, sval);
	}

	/**
	 * write JSON string from HTTP headers
	 * @param headers HTTP headers
	 */
	private static String toJsonArray(Header[] headers) {
    // Header order is kept in the array.
    List<String> values = new ArrayList<String>(headers.length);
    for (int i = 0; i < headers.length; ++i) {
      values.add(headers[i].getValue());
    }
    return RestExecHelper.toJsonArray(values, false);
  }

	/**
	 * read message from stream
	 * @param is input stream
	 * @param typeHeader header for message type
	 * @param optimizeForMassData true if we optimize for large amounts of content data
	 * @return readed message
	 * @throws EpiBaseException On errors
	 */
	private Message readContent(InputStream is, Header typeHeader, boolean optimizeForMassData) throws EpiBaseException {
	  // if the Content-Type is specified on the message we use it
	  // otherwise use the default serializer
	  MessageDeSerializer deserializer = restSerializerBuilder.buildDeSerializer(typeHeader == null ? null : typeHeader.getValue());

	  logger.fine("read content from server");
	  // The Content-Type value both selects the deserializer and becomes the message's
	  // Content-Type property. getContentTypeString reads that property when no ContentType
	  // variable is set.
	  return deserializer.createMessageFromStream(is, getMessageProps(deserializer, typeHeader), optimizeForMassData);
	}

	/**
	 * get message properties
	 * @param deserializer used deserializer
	 * @param typeHeader header for message type
	 * @return new map with properties
	 */
	private Map<String,String> getMessageProps(MessageDeSerializer deserializer, Header typeHeader) {
		HashMap<String,String> props = new HashMap<String,String>();
		// Without a Content-Type header the map stays empty.
		if (typeHeader != null) {
      props.put("Content-Type", typeHeader.getValue());
    }
		
		return props;
	}

	/**
	 * true if the response matches results
	 * @param statusCode status code to match
	 * @return true if match
	 */
	public boolean matches(int statusCode) {
		// An empty status list, which is also used when there is no response description, matches
		// every status code.
		return statusCodes.isEmpty() || statusCodes.contains(statusCode);
	}

  /**
   * @return media range of the reader
   */
  public Set<String> getMediaRange() {
    return this.mediaRange;
  }
}
