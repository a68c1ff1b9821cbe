/*
 * Calls external REST endpoints on behalf of the process engine. The constructor loads the
 * scenario's service interfaces and builds one RestClientMethodHandler for each resource method,
 * keyed by its unique method name. submit looks up the handler by interface name and builds the
 * request URI from the endpoint URL and the expanded templates. It then creates a fresh HTTP
 * client, lets the handler run the exchange and reports through the callback. The callback gets
 * operationCompleted, or operationFailed when the status is an error code or the exchange throws.
 * The client is closed after every call.
 */
package emds.epi.impl.rest;

import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.UriTemplateBuilder;
import com.damnhandy.uri.template.VariableExpansionException;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestClientConfig;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.wadl.AbstractMethod;
import emds.epi.decl.modell.wadl.ClientMethod;
import emds.epi.decl.modell.wadl.HTTPStatus;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.ParameterStyle;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.esb.ExternalService;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.communication.HttpConfig;
import emds.util.communication.HttpOutboundHandler2;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * RESTful client service. The request must provide all necessary parameters in the
 * request variables.
 */
public class RestClientImpl implements ExternalService {
	/**
	 * Shares its logger name with RestClientMethodHandler, so one logging setting controls both
	 * classes.
	 */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");
	
	private final RestClientConfig config;
	/**
	 * Filled only in the constructor. The interfaceName passed to submit must equal one of these
	 * keys.
	 */
	private Map<String, RestClientMethodHandler> methodHandlers = new HashMap<String, RestClientMethodHandler>();
	
	public RestClientImpl(RestClientConfig config) throws EpiBaseException {
		this.config = config;
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
				"PersistenceService",
				PersistenceService.class);
		// The scenario is needed only here, to resolve the supported interface references.
		ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(config.getProcessScenarioID());
		// Pairs each resource method with the interface of the same unique name. A method with no
		// matching interface gets a null interface in its handler.
		Map<String,ServiceInterface> methodInterfaces = new HashMap<String,ServiceInterface>();
		for (Reference<ServiceInterface> interfaceRef : config.getSupportedInterfaces(scenario)) {
			ServiceInterface methodInterface = scenario.load(interfaceRef);
			String uniqueMethodName = methodInterface.getName();
			methodInterfaces.put(uniqueMethodName, methodInterface);
		}
		RestSerializerBuilder serializerBuilder = new RestSerializerBuilder(config);
		for (Resource resource : config.getResources().getResources()) {
			for (AbstractMethod method : resource.getMethods()) {
				// The same unique name is the key of methodInterfaces and of methodHandlers, so
				// interface names and resource method names must agree.
				String uniqueMethodName = RestHelper.getUniqueMethodName(resource, method);
				ServiceInterface methodInterface = methodInterfaces.get(uniqueMethodName);
				// The cast assumes the client configuration declares only ClientMethod instances;
				// any other method type raises ClassCastException here.
				RestClientMethodHandler methodHandler = new RestClientMethodHandler(serializerBuilder, resource, (ClientMethod) method, methodInterface);
				methodHandlers.put(uniqueMethodName, methodHandler);
			}
		}
	}

	public RestClientConfig getConfig() {
		return config;
	}
	
	/**
	 * Resolved through the landscape directory on each call. One submit resolves it twice: once
	 * for the URI and once for proxy and authentication.
	 */
	private URLData getUrlEndpoint() throws EpiBaseException {
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);
		ConnectionFactory factory = landscape.getConnectionFactory(config.getURLDataRef(), ConnectionFactory.class);
		return (URLData)factory.getEntry();
	}
	
	
	/**
	 * Every call gets a new client with retries, cookies, auth caching and connection state
	 * disabled. Each timeout is applied only when configured; otherwise library defaults hold.
	 * Authentication and proxy setup runs only when an HttpConfig exists.
	 */
	private CloseableHttpClient buildAndConfigureHttpClient() throws EpiBaseException {
		HttpConfig httpConfig = config.getHttpConfig();
		HttpClientBuilder clientBuilder = HttpClients.custom()
				.disableAuthCaching().disableAutomaticRetries().disableConnectionState().disableCookieManagement();
		if (httpConfig != null) {
			if (httpConfig.getConnectTimeout() != null) {
				Duration connectTimeout = httpConfig.getConnectTimeout();
				// The connect timeout goes into the request config, while the read timeout becomes
				// the socket SO_TIMEOUT. Both are converted to int milliseconds.
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectTimeout(connectTimeout.getMillisInt()).build();
				clientBuilder = clientBuilder.setDefaultRequestConfig(requestConfig);
			}
			if (httpConfig.getReadTimeout() != null) {
				Duration readTimeout = httpConfig.getReadTimeout();
				SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(readTimeout.getMillisInt()).build();
				clientBuilder = clientBuilder.setDefaultSocketConfig(socketConfig);
			}
			URLData urlData = getUrlEndpoint();
			HttpOutboundHandler2 handler = new HttpOutboundHandler2();
			handler.initialize(httpConfig);
			handler.prepareAuthenticationAndProxy(clientBuilder, urlData);
		}
		return clientBuilder.build();
	}
	
	
	@Override
	public void submit(String interfaceName, VariableContainer requestVariables, EndOfOperationHandler callback, boolean optimizeForMassData)
			throws EpiBaseException {
		RestClientMethodHandler methodHandler = methodHandlers.get(interfaceName);
		// The URI is built before the try block. A template or URI error therefore propagates to
		// the caller as an exception and never reaches the callback.
		URI uri = buildURI(methodHandler, requestVariables);
		CloseableHttpClient httpclient = buildAndConfigureHttpClient();
		try {
			Map<String, Object> responseProps = methodHandler.submit(httpclient, uri, requestVariables, optimizeForMassData);
			LocalVars variables = new LocalVars(responseProps);
			variables.invalidateChangeSet();
			
			// The status variable must hold an Integer, otherwise the cast throws
			// ClassCastException.
			Object status = variables.getVariable("HTTPStatusCode");
			if (status != null) {
				int statusCode = ((Integer) status).intValue();
				if (HTTPStatus.isErrorCode(statusCode)) {
					// the call itself succeeded (otherwise the catch block would handle it),
					// but the server answered with an error status
					String errMsg = HTTPStatus.lookupMessage(statusCode);
					// The numeric status becomes the error code; for example 404 gives code "404"
					// with the looked-up message. When the response holds a Message, it is
					// attached so the failure handler can read the error body.
					ErrorObject errorObject = new ErrorObject(Integer.toString(statusCode),errMsg,null,null);
					Object msg = variables.getVariable("MSG");
					if (msg instanceof Message) {
						errorObject.setMessage((Message) msg);
					}
					variables.setDefaultError(errorObject);
					callback.operationFailed(variables);
					return;
				}
			}
			
			callback.operationCompleted(variables);
		} catch (EpiBaseException e) {
			if (logger.isLoggable(Level.WARNING)) {
				StringBuilder builder = new StringBuilder();
				builder.append("REST service call failed");
				if (e instanceof HttpException) {
					builder.append(" with status code ");
					builder.append(((HttpException)e).getStatusCode());
				}
				builder.append(": ");
				builder.append(e.getMessage());
				logger.log(Level.WARNING, builder.toString(), e);
			}
			String errorCode = "ERROR";
			if (e instanceof HttpException) {
				errorCode = Integer.toString(((HttpException)e).getStatusCode());
			}
			// No scenario context is available here, so the error carries only the throwable's
			// context.
			ScenarioContext scenarioContext = null;
			ErrorContext errorContext = EventHelper.createFromThrowable("RESTClientOperation", e);
			ErrorObject errorObject = new ErrorObject(
				errorCode,
				"Failed to invoke HTTP method: " + e.getMessage(),
				scenarioContext,
				errorContext);
			LocalVars vars = new LocalVars();
			vars.setDefaultError(errorObject);
			callback.operationFailed(vars);
		} finally {
			// Runs on success, on error status and on exception alike.
			ResourceHelper.close(httpclient);
		}
	}
	
	/**
	 * Builds the full URI for the current request by combining the endpoint URL, the
	 * resource and request uri templates and the request variables.
	 */
	private URI buildURI(RestClientMethodHandler methodHandler, VariableContainer requestVariables) throws EpiBaseException {
		String resourcePathTemplate = methodHandler.getResourcePathTemplate();
		// Template and query parameters are expanded first; dynamic query parameters are appended
		// afterwards, so they can see whether a '?' already exists.
		String resourcePath = buildPath(resourcePathTemplate, requestVariables,
				methodHandler.getTemplateParameters(), methodHandler.getQueryParameters());
		resourcePath = methodHandler.addDynamicQueryParametersToURL(resourcePath,requestVariables);
		
		URLData urlData = getUrlEndpoint();
		URL url = urlData.getUrl();
		String text = url.toExternalForm() + resourcePath;
		logger.fine(text);
		try {
			return new URI(text);
		} catch (URISyntaxException e) {
			throw new ConfigurationException("bad URI " + text,e);
		}
	}

	
	/**
	 * Expands an RFC 6570 template with the request variables. Template-style values come from the
	 * resource parameters, query-style values from both resource and request parameters.
	 */
	public static String buildPath(String resourcePathTemplate, VariableContainer requestVariables,
			List<Parameter> resourcePars, List<Parameter> requestPars) throws ConfigurationException {
		try {
			UriTemplateBuilder templateBuilder = UriTemplate.buildFromTemplate(resourcePathTemplate);
			UriTemplate template = templateBuilder.build();
			setParameters(template, ParameterStyle.template, resourcePars, requestVariables);
			// queryArgs counts declared query parameters whether or not they hold a value.
			int queryArgs = setParameters(template,ParameterStyle.query,resourcePars,requestVariables);
			queryArgs += setParameters(template,ParameterStyle.query,requestPars, requestVariables);
			
			String path = template.expand();
			
			// if query arguments were expanded with a '&' separator but the path has no '?',
			// the first '&' is replaced by '?'
			int aidx = path.indexOf('&');
			int qidx = path.indexOf('?');
			if (queryArgs > 0 && qidx < 0 && aidx > 0) {
				String prefix = path.substring(0,aidx);
				String suffix = path.substring(aidx+1);
				path = prefix + '?' + suffix;
			}
			return path;
		} catch (MalformedUriTemplateException e) {
			throw new ConfigurationException("bad uri template " + resourcePathTemplate,e);
		} catch (VariableExpansionException e) {
			throw new ConfigurationException("wrong template variable in " + resourcePathTemplate,e);
		} catch (Exception e) {
			throw new ConfigurationException("Bad uri template " + resourcePathTemplate,e);
		}
	}
	
	/**
	 * Sets each parameter of the given style from the request variable of exactly the same name,
	 * and returns how many matched the style. Null values still count. For a repeating parameter,
	 * null or "" leaves the variable undefined, so expansion omits it; any other value is turned
	 * into a string list for list expansion.
	 */
	private static int setParameters(UriTemplate template, ParameterStyle style,
			List<Parameter> parameters, VariableContainer requestVariables)
			throws MalformedUriTemplateException, ConfigurationException {
		int count = 0;
		for (Parameter parameter : parameters) {
			if (parameter.getStyle() == style) {
				String name = parameter.getName();
				Object value = requestVariables.getVariable(name);
				count++;
				if (parameter.isRepeating()) {
					List<String> values = null;
					if (value != null && ! "".equals(value)) {
						values = RestExecHelper.asStringList(value);
					}
					template.set(name,values);
				} else {
					template.set(name,value);
				}
			}
		}
		return count;
	}
}
