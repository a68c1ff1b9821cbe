/*
 * Turns the WADL-style model of resources, methods, requests, responses and representations into
 * the runtime handler tree. Each resource becomes a RestResourceHandler holding a path regex, a
 * path parameter reader and one RestMethodHandler per method. Each method handler combines a
 * request handler, response handlers, a processor from ProcessorFactory and a timeout. The builder
 * extends RestSerializerBuilder and passes itself to content readers, content writers and
 * parameter readers, so body handling builds its serializers from the same service configuration.
 * buildPattern converts a URI template path into the regex that RestResourceHandler.match applies.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.ServiceMapping;
import emds.epi.decl.modell.wadl.AbstractMethod;
import emds.epi.decl.modell.wadl.Method;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Response;
import emds.util.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** build RESTful service objects */
public class RestServiceBuilder extends RestSerializerBuilder {
  static Logger logger = Logger.getLogger("emds.runtime.http.rest");

  /** the processor factory */
  private ProcessorFactory processorFactory;

  public RestServiceBuilder(RestServiceConfig serviceConfig,
                            ProcessorFactory processorFactory) {
    super(serviceConfig);
    this.processorFactory = processorFactory;
  }

  /** build a resource handler with the given method handlers */
  public RestResourceHandler buildResourceHandler(Resource resource, boolean ignoreServiceMapping)
                                                  throws EpiBaseException {

    ParameterReader parameterReader = buildParameterReader(resource.getParameters(),
                                                           resource.getPath());
    // The list is sized for all methods, but it can end up shorter if some methods fail to build.
    List<MethodHandler> methodHandlers = new ArrayList<MethodHandler>(resource.getMethodCount());
    for (AbstractMethod method: resource.getMethods()) {
      try {
        // A method that is not a Method aborts the whole resource with a ConfigurationException,
        // while an EpiBaseException from building one method is only logged; that method is then
        // left out, and its HTTP method is not offered by the resource.
        methodHandlers.add(buildMethodHandler((Method)method, ignoreServiceMapping));
      }
      catch (ClassCastException cceE) {
        throw new ConfigurationException("invalid method " + method, cceE);
      }
      catch (EpiBaseException epiE) {
        logger.log (Level.WARNING, epiE.getMessage(), epiE);
      }
    }
    // Built from the same path that the parameter reader received as its context pattern, so both
    // see the same template.
    Pattern pathPattern = buildPattern(resource.getPath());
    return new RestResourceHandler(pathPattern, parameterReader, methodHandlers);
  }

  /**
   * Reads path parameters and receives the template path as context; the private one-argument
   * overload below serves request, representation and other parameter lists.
   */
  public static ParameterReader buildParameterReader(List<Parameter> parameters,
          String contextPattern) {
    return new ParameterReader(parameters, contextPattern);
  }

  /** build a method handler depending on the method properties.
    *
    * @param method  the current method declaration
    * @param ignoreServiceMapping ignore if no service mapping is defined
    *
    * @return the newly create method handler.
    *
    * @throws EpiBaseException
    */
  private RestMethodHandler buildMethodHandler(Method method, boolean ignoreServiceMapping) throws EpiBaseException {
    MethodName methodName = method.getName();
    ServiceMapping serviceMapping = method.getServiceMapping();
    boolean onErrorWriteResponse = false;
    // When ignoreServiceMapping is true, the mapping may be null and is passed to buildProcessor
    // as is, and onErrorWriteResponse stays false.
    if (!ignoreServiceMapping) {
      if (serviceMapping == null || serviceMapping.getTechnicalElement()==null) {
        throw new ConfigurationException("method " + methodName + " has no service mapping configured");
      }
      onErrorWriteResponse = serviceMapping.isOnErrorWriteResponse();
    }
    // A method with responses always runs synchronously, even if it is declared asynchronous; only
    // a response-less method marked asynchronous is built as asynchronous.
    boolean synchronous = (method.hasResponse() || ! method.isAsynchronous());
    Processor processor = processorFactory.buildProcessor(serviceMapping, synchronous);
    RestRequestHandler requestHandler =
      buildRequestHandler(method.getRequest(), processor.handleMassData());
    List<RestResponseHandler> responses = new ArrayList<>(method.getResponseCount());
    if (method.hasResponse()) {
      for (Response response: method.getResponses()) {
        responses.add(buildResponseHandler(response));
      }
    }
    Duration td = method.getSynchronousTimeout();
    // With no configured timeout, the default is 30000 ms, which is 30 seconds.
    long synchronousTimeout = (td==null) ? 30000L : td.getMillis();
    return new RestMethodHandler(methodName,
                                 requestHandler,
                                 responses,
                                 processor,
                                 synchronousTimeout,
                                 onErrorWriteResponse);
  }

  /** build the request handler */
  private RestRequestHandler buildRequestHandler(Request request, boolean optimizeForMassData)
                                                  throws ConfigurationException {
    boolean hasDynamicQueryParameters = false;
    List<Parameter> pars;
    List<ContentReader> contentReaders;
    // Without a request declaration, the handler gets no parameters, no content readers and no
    // dynamic query parameters.
    if (request != null) {
      hasDynamicQueryParameters = request.isDynamicQueryParameters();
      pars = request.getParameters();
      contentReaders = new ArrayList<ContentReader>(request.getRepresentationCount());
      for (Representation repr: request.getRepresentations()) {
        contentReaders.add(buildContentReader(repr));
      }
    } else {
      pars = new ArrayList<Parameter>();
      contentReaders = new ArrayList<ContentReader>(0);
    }

    ParameterReader parameterEvaluator = buildParameterReader(pars);
    return new RestRequestHandler(parameterEvaluator, hasDynamicQueryParameters,
                                  contentReaders, optimizeForMassData);
  }

  /** build the reader for the body depending on the given representation
    * @throws ConfigurationException */
  private ContentReader buildContentReader(Representation repr) throws ConfigurationException {
    ParameterReader parameterReader = buildParameterReader(repr.getParameters());
    // Gives the reader a back reference to this builder, so it can create deserializers for
    // parameters found in the body.
    parameterReader.setRestSerializerBuilder(this);
    return new ContentReader(this, parameterReader,
                             repr.getMediaType(), repr.getContentType());
  }

  /** build the header and cookie param evaluator from the given list of parameter definitions */
  private static ParameterReader buildParameterReader(List<Parameter> parameters) {
    return new ParameterReader(parameters);
  }

  /**
   * An empty status list matches every status; with no writers, the handler matches only when
   * there is no content type and writes no body, and it logs no warning.
   */
  public static RestResponseHandler buildDefaultResponseHandler() {
    List<Integer> statusCodes = new ArrayList<Integer>(0);
    List<Parameter> pars = new ArrayList<Parameter>();
    List<ContentWriter> contentWriters = new ArrayList<ContentWriter>(0);
    ParameterWriter parameterWriter = buildParameterWriter(pars);
    return new RestResponseHandler(statusCodes, parameterWriter, contentWriters);
  }

  /** build an http response handler depending on the given response configuration.
    * @throws ConfigurationException */
  private RestResponseHandler buildResponseHandler(Response response) throws ConfigurationException {
    List<Integer> statusCodes;
    List<Parameter> pars;
    List<ContentWriter> contentWriters;
    if (response != null) {
      statusCodes = response.getStatusCodes();
      pars = response.getParameters();
      contentWriters = new ArrayList<ContentWriter>(response.getRepresentationCount());
      for (Representation repr: response.getRepresentations()) {
        contentWriters.add(buildContentWriter(repr));
      }
    } else {
      statusCodes = new ArrayList<Integer>(0);
      pars = new ArrayList<Parameter>();
      contentWriters = new ArrayList<ContentWriter>(0);
    }

    ParameterWriter parameterWriter = buildParameterWriter(pars);
    return new RestResponseHandler(statusCodes, parameterWriter, contentWriters);
  }

  private ContentWriter buildContentWriter(Representation repr) throws ConfigurationException {
    List<Parameter> pars;
    if (repr == null)
      pars = new ArrayList<Parameter>();
    else
     pars = repr.getParameters();
    ParameterWriter parameterWriter = buildParameterWriter(pars);
    return new ContentWriter(this, parameterWriter, repr.getMediaType(), repr.getContentType());
  }

  /** build the header and cookie writer from the given list of parameter definitions */
  private static ParameterWriter buildParameterWriter(List<Parameter> parameters) {
    return new ParameterWriter(parameters);
  }

  /** parse the given path and transform it into a regular expression pattern according to java Pattern API */
  public static Pattern buildPattern(String path) throws ConfigurationException {
    // Each {name} becomes a group matching one path segment, text inside the braces is dropped,
    // and . * + ( ) [ ] are escaped; for example, "/orders/{id}/x.json" becomes
    // "/orders/([^/]*)/x\.json", with groups numbered by the order of the variables.
    StringBuilder sb = new StringBuilder();
    boolean invar = false;
    for (int i=0; i<path.length(); i++) {
      char ch = path.charAt(i);
      if (ch == '{') {
        sb.append("([^/]*)");
        invar = true;
      } else if (ch == '}') {
        invar = false;
      } else if (!invar) {
        if (ch == '.' || ch == '*' || ch == '+' ||
            ch == '(' || ch == ')' ||
            ch == '[' || ch == ']' ) {
          sb.append('\\');
        }
        sb.append(ch);
      }
    }
    try {
      // The pattern carries no anchors; RestResourceHandler.match instead requires the match to
      // start at 0 and run to the end of the path.
      return Pattern.compile(sb.toString());
    }
    catch (PatternSyntaxException pseE) {
      throw new ConfigurationException("invalid URI Template " + path, pseE);
    }
  }


}
