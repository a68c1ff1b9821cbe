/*
 * Runs one REST method call for a servlet request. The request handler fills the input variables,
 * which are renamed into a variable container and handed to the processor. With a synchronous
 * processor, the thread registers a callback with the operation dispatcher, commits and reopens
 * the runtime context, and waits for the result. The processor then finishes, and a response
 * handler is chosen by status code, content type and the client's accepted media types. With an
 * asynchronous processor, the work is started and answered with 200 at once; any EpiBaseException
 * rolls back the context and is answered by the default response handler.
 */
package emds.epi.impl.rest;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.dispatcher.OperationCallback;
import emds.epi.impl.dispatcher.OperationDispatcher;
import emds.epi.impl.dispatcher.StandardOperationCallbackHandler;
import emds.epi.impl.processengine.LocalVars;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class to represent the run-time handling of a method in a local machine
 *
 */
public class RestMethodHandler implements MethodHandler {
  /**
   * basic logger
   */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private MethodName methodName;
	private RestRequestHandler requestHandler;
	/**
	 * Searched in list order by findResponseHandler, so the first handler that matches wins.
	 */
	private List<RestResponseHandler> responseHandlers;
	/**
	 * Built per instance in the constructor; it answers errors, 204 results, not-acceptable
	 * results, and any status or content type that no configured handler matches.
	 */
	private RestResponseHandler defaultResponseHandler;
	private long synchronousTimeout;
	private Processor processor;
  /**
   * When false, a failed synchronous result is answered with a 500 error at once and
   * processor.finish is not called; when true, finish still runs and the error travels with the
   * result variables.
   */
  private final boolean onErrorWriteResponse;

  /**
   * default constructor
   * @param methodName the method to handle
   * @param requestHandler component to handle the request (parameters and input)
   * @param responseHandlers list of possible response handlers
   * @param processor component to process the picked up request
   * @param synchronousTimeout the timeout in synchronous style
   * @param onErrorWriteResponse true if we write error response
   */
	protected RestMethodHandler(MethodName methodName, RestRequestHandler requestHandler, List<RestResponseHandler> responseHandlers, Processor processor, long synchronousTimeout, boolean onErrorWriteResponse) {
		this.methodName = methodName;
		this.requestHandler = requestHandler;
		this.responseHandlers = responseHandlers;
		this.defaultResponseHandler = RestServiceBuilder.buildDefaultResponseHandler();
		this.synchronousTimeout = synchronousTimeout;
		this.processor = processor;
    this.onErrorWriteResponse = onErrorWriteResponse;
	}

  @Override
  public MethodName getMethodName() {
    return this.methodName;
  }
	
	/**
	 * get response handler for output data
	 * @param statusCode status code
	 * @param contentType content type to get
	 * @param accepted media type accepted
	 * @return final response handler
	 * @throws ConfigurationException On errors
	 */
	private RestResponseHandler findResponseHandler(int statusCode, String contentType, AcceptedMediaTypes accepted) throws ConfigurationException {
		for (RestResponseHandler responseHandler : responseHandlers) {
			if (responseHandler.matches(statusCode, contentType, accepted))
				return responseHandler;
		}
		// The warning is only logged when handlers were configured; with an empty list the
		// fallback to the default handler is silent.
		if (!responseHandlers.isEmpty())
		  RestResponseHandler.logMissingResponseWarning(contentType, accepted);
		return this.defaultResponseHandler;
	}

	@Override
  public boolean match(MethodName methodName, Map<String, Object> vars, String uriExt, String uriQuery) {
	  // Compares by reference with ==, so only the same MethodName instance matches; vars, uriExt
	  // and uriQuery are not consulted.
	  return this.methodName == methodName;
  }
	
	@Override
  public void process(Map<String, Object> inputVars, String uriExt, String uriQuery, HttpServletRequest req, HttpServletResponse resp) {
	  final String servletPath = req.getServletPath();
	  logAction("processing", servletPath);

	  // The synchronous path replaces this handle, so the finally block closes whichever context
	  // is current at the end.
	  RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, QualityOfService.VOLATILE);
	  // Stays null if handleRequest or toOutputVars throws; the catch block then builds a fallback
	  // from an empty string.
	  AcceptedMediaTypes accepted = null; // the accepted formats
		try {
	    requestHandler.handleRequest(inputVars, uriExt, uriQuery, req);
	    VariableContainer outputVars = toOutputVars(inputVars);
      accepted = new AcceptedMediaTypes(req);
	    
      EndOfOperationHandler callback = null;
		
			if (this.processor.isSynchronous()) {
			  // release the context and start a new for the synchronous call
	      OperationDispatcher dispatcher = OperationDispatcher.getInstance();
	      // The callback is registered under this identifier before start, and the same identifier
	      // is given to the handler passed to the processor.
	      String callbackId = dispatcher.aquireIdentifier();
	      OperationCallback operationCallback = dispatcher.registerCallback(callbackId);
	      callback = new StandardOperationCallbackHandler(callbackId);

        this.processor.start(methodName, servletPath, outputVars, callback);
        // commit any changes before another processor is called
        contextHandle.commit();
        contextHandle.close();
			  // Opened without a quality-of-service argument for the wait and finish phase, and
			  // closed in the finally block.
			  contextHandle = RuntimeContext.createContext(false);

	      try {
          dispatcher.waitForCallback(callbackId, operationCallback, this.synchronousTimeout);
        } catch (InterruptedException e) {
          logger.log(Level.SEVERE, "Interrupted while waiting for HTTP response", e);
          // An interrupt gets an error body through the default handler, but an IOException below
          // only sets status 500 with no body.
          this.defaultResponseHandler.handleError("processing was interrupted", e, resp, accepted);
          return;
        }
	      catch (IOException e) {
	        logger.log(Level.SEVERE, "Failed to read HTTP response", e);
	          resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	          return;
	      } finally {
	        // Runs on every outcome, including success, so the dispatcher does not keep the
	        // identifier's registration.
	        dispatcher.removeNotification(callbackId);
	      }
	      
	      if (!operationCallback.isSuccess() && !this.onErrorWriteResponse) {
	        VariableContainer processVars = operationCallback.getResult();
	        ErrorObject error = processVars.getDefaultError();
	        // The content type is fixed to text/html here only to select a handler for the 500
	        // error.
	        RestResponseHandler responseHandler = findResponseHandler(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "text/html", accepted);
	        responseHandler.handleError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, resp, accepted);
	      }
        else {
          VariableContainer processVars = operationCallback.getResult();
          VariableContainer resultVars = new LocalVars();
          this.processor.finish(methodName, servletPath, processVars, resultVars);
          if (!operationCallback.isSuccess()) {
            // Copies the process error so the response handler can render it alongside the
            // finished result variables.
            resultVars.setDefaultError(processVars.getDefaultError());
          }

          String contentType = RestExecHelper.getContentTypeString(resultVars);
          // For example, a successful call with no HTTPStatusCode variable gives 200; a failed one
          // gives 500; a stored value of 700 falls outside 100 to 599, so getStatusCode logs it
          // and returns this default.
          int defaultStatus = operationCallback.isSuccess() ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
          int statusCode = RestExecHelper.getStatusCode(resultVars, defaultStatus);

          // A 204 carries no body, so the accept check and handler selection are skipped.
          if (HttpServletResponse.SC_NO_CONTENT == statusCode) {
            this.defaultResponseHandler.handleResponse(statusCode, resultVars, resp, inputVars, accepted);
            return;
          }

          // The content type comes from the ContentType variable, or else from the Content-Type
          // property of the MSG message; an unacceptable type is answered with 406.
          if (!accepted.isAcceptable(contentType)) {
            String errorMessage = RestResponseHandler.getAcceptErrorText(contentType, accepted);
            HttpException exc = new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE, errorMessage);
            this.defaultResponseHandler.handleError(exc, resp, accepted);
            return;
          }

          RestResponseHandler responseHandler = findResponseHandler(statusCode, contentType, accepted);
          responseHandler.handleResponse(statusCode, resultVars, resp, inputVars, accepted);
        }
	    }
			else {
			  // Here callback is still null, so no completion is waited for and no result
			  // variables come back.
			  this.processor.start(methodName, servletPath, outputVars, callback);
	      VariableContainer resultVars = new LocalVars();
  			// TODO determine status code....
	      this.defaultResponseHandler.handleResponse(HttpServletResponse.SC_OK, resultVars, resp, inputVars, accepted);
			}
	    // The early returns above skip this commit; the finally block still closes the context.
	    contextHandle.commit();
	    logAction("processed", servletPath);
		} catch (EpiBaseException e) {
	    contextHandle.rollback();
	    // Covers failures thrown before the accepted types were read from the request.
	    if (accepted == null)
	      accepted = new AcceptedMediaTypes(""); // may be exception occurred already
	    this.defaultResponseHandler.handleError(e, resp, accepted);
	  }
	  finally {
	    contextHandle.close();
	  }
	}

	private void logAction(String action, final String servletPath) {
	  if (logger.isLoggable(Level.INFO)) {
      StringBuilder builder = new StringBuilder();
      builder.append(action);
      builder.append(" http ");
      builder.append(this.methodName);
      builder.append(" on ");
      builder.append(servletPath);
      logger.info(builder.toString());
    }
  }

  /**
	 * transform input variables into variables with the right names
	 * @param inputVars parsed input variables
	 * @return new created output variables
	 */
  public static VariableContainer toOutputVars(Map<String, Object> inputVars) {
    LocalVars vars = new LocalVars();
    for (Map.Entry<String, Object> entry : inputVars.entrySet()) {
      String key = entry.getKey();
      // Request names such as header or parameter names are turned into variable names by the same
      // helper used when reading REST responses.
      String name = RestHelper.makeVariableName(key);
      vars.setVariable(name, entry.getValue());
    }
    return vars;
  }
}
