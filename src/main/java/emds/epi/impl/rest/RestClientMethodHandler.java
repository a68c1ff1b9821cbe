/*
 * Prepares and runs one REST operation: the URI template, parameter lists split by style, one
 * content writer per request representation and one response reader per declared response.
 * RestClientImpl builds one instance per resource method and reads the template and parameter
 * lists to form the URI. It then calls submit, which sets headers, derives an Accept header when
 * none is declared, writes the body and executes the request. A reader is chosen by status code,
 * with a default reader as the fallback. All fields are set in the constructor, and submit keeps
 * per-call data in locals.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.wadl.ClientMethod;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.ParameterStyle;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.PropertyMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * RestClientMethodHandler handles an operation for a REST service. It knows the uri and
 * the required input of the operation and the interpretation of the results.
 */
public class RestClientMethodHandler {
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");
	
	private final String resourcePathTemplate;
	private final MethodName methodName;
	/**
	 * May be null when no service interface matched this method's unique name.
	 */
	private ServiceInterface methodInterface;
	private List<Parameter> templateParams = new ArrayList<Parameter>();
	private List<Parameter> queryParams = new ArrayList<Parameter>();
	/**
	 * True only when the request allows dynamic query parameters and RestHelper says they belong
	 * in the URL.
	 */
	private boolean isAddDynamicQueryParametersToURL;
	private List<Parameter> headerParams = new ArrayList<Parameter>();
	private List<RequestContentWriter> contentWriters = new ArrayList<RequestContentWriter>();
	private List<RestClientResponseReader> responseReaders = new ArrayList<RestClientResponseReader>();
	/**
	 * Built with a null response so it can handle any status no declared response matches.
	 */
	private RestClientResponseReader defaultResponseReader;
	
	public RestClientMethodHandler(RestSerializerBuilder serializerBuilder, Resource resource, ClientMethod method, ServiceInterface methodInterface) throws ConfigurationException {
		methodName = method.getName();
		this.methodInterface = methodInterface;

		Request request = method.getRequest();
		resourcePathTemplate = RestHelper.createUrlTemplateString(resource, request);
		if (request != null) {
			// Every writer is told whether dynamic query parameters are allowed.
			boolean addAdditionalQueryParameters = request.isDynamicQueryParameters();
			for (Representation repr : request.getRepresentations()) {
				contentWriters.add(new RequestContentWriter(serializerBuilder,repr,addAdditionalQueryParameters));
			}
		}
		for (Response response : method.getResponses()) {
			RestClientResponseReader responseReader = new RestClientResponseReader(serializerBuilder,response);
			responseReaders.add(responseReader);
		}
		defaultResponseReader = new RestClientResponseReader(serializerBuilder,null);
		// Template parameters come only from the resource; query and header parameters come from
		// the resource first, then from the request, in declaration order.
		addParameters(templateParams,ParameterStyle.template,resource.getParameters());
		addParameters(queryParams,ParameterStyle.query,resource.getParameters());
		addParameters(headerParams,ParameterStyle.header,resource.getParameters());
		if (request != null) {
			addParameters(queryParams,ParameterStyle.query,request.getParameters());
			addParameters(headerParams,ParameterStyle.header,request.getParameters());
			isAddDynamicQueryParametersToURL = request.isDynamicQueryParameters() && RestHelper.isAddQueryParametersToURL(request);
		} else {
			isAddDynamicQueryParametersToURL = false;
		}
	}

	private static void addParameters(List<Parameter> target, ParameterStyle style, List<Parameter> source) {
		for (Parameter par : source) {
			if (par.getStyle() == style) {
				target.add(par);
			}
		}
	}

	public String getResourcePathTemplate() {
		return resourcePathTemplate;
	}

	public List<Parameter> getTemplateParameters() {
		return templateParams;
	}
	
	public List<Parameter> getQueryParameters() {
		return queryParams;
	}

	public ServiceInterface getMethodInterface() {
		return methodInterface;
	}

	/**
	 * Headers are set first, then Accept, then the body, then the request runs and the response is
	 * read. Every failure leaves as an EpiBaseException.
	 */
	public Map<String, Object> submit(CloseableHttpClient httpclient, URI uri, VariableContainer requestVars, boolean optimizeForMassData) throws EpiBaseException {
		logAction("enter");
		CloseableHttpResponse response = null;
		try {
			RequestBuilder requestBuilder = RequestBuilder.create(methodName.name());
			requestBuilder.setUri(uri);
			Map<String, Object> requestProperties = requestVars.getProperties();
			boolean hasAcceptParameter = false;
			for (Parameter parameter : headerParams) {
				String headName = parameter.getName();
				// Header values are looked up under the derived variable name, whereas template
				// and query parameters use the raw name.
				String varName = RestHelper.makeVariableName(headName);
				
				if ("Accept".equals(headName)) {
					hasAcceptParameter = true;
				}
				
				Object value = requestProperties.get(varName);
				if (value == null)
					value = parameter.getDefaultValue();
				// A declared Content-Type parameter is never copied as a header; the content type
				// is decided by the content writer below.
				if (value != null && !"Content-Type".equals(headName)) {
					if (parameter.isRepeating()) {
						// Repeating values are joined into one comma-separated header.
						String values = RestExecHelper.asCommaSeparatedString(value);
						requestBuilder.setHeader(headName, values);
					} else {
						String stringValue;
						if ("dateTime".equals(parameter.getType())) {
							// A dateTime header value must be an XMLGregorianCalendar, or the cast
							// throws.
							stringValue = HttpDateTimeParser.formatDateTimeHeader((XMLGregorianCalendar) value);
						} else {
							stringValue = value.toString();
						}
						requestBuilder.setHeader(headName, stringValue);
					}
				}
			}
			
			// A declared Accept parameter suppresses this even when it has no value. Example:
			// readers for application/json and application/xml give "application/json,
			// application/xml", in HashSet order. If any range starts with "*", no Accept header
			// is sent.
			if (! hasAcceptParameter) {
				// if the request parameters did not contain an 'Accept' property, then
				// tell the server which media types we accept
				Set<String> mediaRanges = new HashSet<String>();
				for (RestClientResponseReader responseReader : responseReaders) {
					mediaRanges.addAll(responseReader.getMediaRange());
				}
				if (! mediaRanges.isEmpty()) {
					boolean allowAnyContent = false;
					StringBuilder propertyBuilder = new StringBuilder(100);
					int i = 0;
					for (String mediaRange : mediaRanges) {
						if (mediaRange.startsWith("*")) {
							allowAnyContent = true;
							break;
						}
						// i counts ranges already appended, so the separator goes only between
						// entries.
						if (i++ > 0) {
							propertyBuilder.append(", ");
						}
						propertyBuilder.append(mediaRange);
					}
					if (! allowAnyContent) {
						requestBuilder.setHeader("Accept",propertyBuilder.toString());
					}
				}
			}
			
			String contentTypeText = RestExecHelper.getContentTypeString(requestVars);
			if (! contentWriters.isEmpty()) {
				RequestContentWriter contentWriter = null;
				// the last matching writer is used
				for (RequestContentWriter writer : contentWriters) {
					if (writer.match(contentTypeText)) {
						contentWriter = writer;
					}
				}
				if (contentWriter == null) {
					String errMsg;
					if (contentTypeText == null) {
						errMsg = "missing content type";
					} else
						errMsg = "no representation found for " + contentTypeText;
					throw new ConfigurationException(errMsg);
				} else if (contentTypeText==null) {
					contentTypeText = contentWriter.getDefaultContentType();
				}
				ContentType contentType = null;
				// contentType stays null when neither the request nor the writer supplies a type.
				if (contentTypeText != null) {
					try {
						contentType = new ContentType(contentTypeText);
					} catch (ParseException e) {
						throw new ConfigurationException("invalid content type " + contentTypeText,e);
					}
				}
				logger.fine("write content for method " + methodName.name());
				contentWriter.writeContent(requestBuilder, requestProperties, contentType);
			}
			HttpUriRequest httpRequest = requestBuilder.build();
			logger.fine("wait for response");
			response = httpclient.execute(httpRequest);
			logger.info("HTTP response = " + response.getStatusLine());
			Map<String, Object> result = readResponse(response,requestVars,optimizeForMassData);
			logAction("leave");
			return result;
		} catch (EpiBaseException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw new TechnicalException("HTTP operation timed out",e,true);
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.http-operation_failed"),e,true);
		} catch (Throwable t) {
			throw new TechnicalException("unexpected error in http operation", t, true);
		} finally {
			// The response is closed only after readResponse has returned, so readers must finish
			// with the entity before returning.
			ResourceHelper.close(response);
		}
	}

	/**
	 * Readers are tried in declaration order, and the first whose matches accepts the code wins.
	 */
	private Map<String, Object> readResponse(CloseableHttpResponse response,
			VariableContainer requestVars, boolean optimizeForMassData) throws EpiBaseException {
		int httpResponseCode = response.getStatusLine().getStatusCode();
		for (RestClientResponseReader responseReader : responseReaders) {
			if (responseReader.matches(httpResponseCode)) {
				return responseReader.receive(httpResponseCode, response, optimizeForMassData);
			}
		}
		// if there is no registered response reader which can handle the received
		// response code, then use the default reader to obtain a common error message.
		return defaultResponseReader.receive(httpResponseCode, response, optimizeForMassData);
	}

	private void logAction(String action) {
		if (logger.isLoggable(Level.INFO)) {
			StringBuilder builder = new StringBuilder();
			builder.append(action);
			builder.append(' ');
			builder.append(methodName);
			builder.append(' ');
			builder.append(resourcePathTemplate);
			logger.info(builder.toString());
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RestClientMethodHandler: ");
		builder.append(methodName);
		builder.append(' ');
		builder.append(resourcePathTemplate);
		return builder.toString();
	}

	/**
	 * Appends every non-empty entry of DYNAMIC_QUERY_PARAMETERS, URL-encoded as UTF-8. The first
	 * appended entry gets '?' only when the path has neither '?' nor '&'. Example: "/items" with
	 * q="a b" gives "/items?q=a+b", and "/items?x=1" gives "/items?x=1&q=a+b". Entries are skipped
	 * without advancing index when empty; order follows keySet iteration.
	 */
	public String addDynamicQueryParametersToURL(String resourcePath,VariableContainer requestVariables) {
		if (isAddDynamicQueryParametersToURL) {
			PropertyMap dynamicQueryParameters = (PropertyMap) requestVariables.getVariable("DYNAMIC_QUERY_PARAMETERS");
			if (dynamicQueryParameters != null) {
				Set<String> parameterNames = dynamicQueryParameters.keySet();
				if (!parameterNames.isEmpty()) {
					int aidx = resourcePath.indexOf('&');
					int qidx = resourcePath.indexOf('?');
					int index = 0;
					// Reserves about 100 characters per parameter to limit resizing.
					StringBuilder builder = new StringBuilder(resourcePath.length() + 100 * parameterNames.size());
					builder.append(resourcePath);
					String enc = "UTF-8";
					for ( String parameterName : parameterNames) {
						String value = dynamicQueryParameters.get(parameterName);
						if (value != null && ! value.isEmpty()) {
							if (index==0 && qidx < 0 && aidx < 0) {
								builder.append('?');
							} else {
								builder.append('&');
							}
							try {
								builder.append(URLEncoder.encode(parameterName, enc));
								builder.append('=');
								builder.append(URLEncoder.encode(value, enc));
							} catch (UnsupportedEncodingException e) {
								// Java requires every platform to support UTF-8, so this branch is
								// not expected to run.
								logger.log(Level.SEVERE,"unsupported encoding UTF-8",e);
							}
							index++;
						}
					}
					return builder.toString();
				}
			}
		}
		return resourcePath;
	}
}
