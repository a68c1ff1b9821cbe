/*
 * Selects and writes the HTTP response for a REST method. A handler is chosen through matches,
 * which filters first on the configured status codes and then on whether one of its content
 * writers accepts the response content type together with the client's accepted media types.
 * handleResponse sets the status, writes headers and cookies through the parameter writer,
 * validates the values, and then lets the first matching content writer produce the body. An error
 * status without a "MSG" variable, or any EpiBaseException raised on the way, is routed to
 * handleError. The three handleError overloads build an ISO-8859-1 HTML page in a memory buffer
 * and copy it out only when text/html is acceptable.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.epi.decl.http.HTMLDocWriter;
import emds.epi.decl.modell.wadl.HTTPStatus;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.util.ByteArrayISO8859Writer;

public class RestResponseHandler {
  /**
   * Uses the same logger name as the other REST classes in this package, so one logging level
   * setting controls all of them.
   */
  static Logger logger = Logger.getLogger("emds.runtime.http.rest");

  /** list of status codes accepted by this handler. */
  private final List<Integer> statusCodes;
  /** the header and cookie writer */
  private final ParameterWriter parameterWriter;
  /** the body writer depending on requested representation */
  private final List<ContentWriter> contentWriters;

  public RestResponseHandler(List<Integer> statusCodes,
                             ParameterWriter parameterWriter,
                             List<ContentWriter> contentWriters) {
    this.statusCodes = statusCodes;
    this.parameterWriter = parameterWriter;
    this.contentWriters = contentWriters;
  }

  /** check whether this handler matches the response */
  public boolean matches(int statusCode, String contentTypeString, AcceptedMediaTypes accepted)
                         throws ConfigurationException {
    // An empty status list accepts every status; for example, with [200, 201] a status of 404
    // returns false, while with an empty list 404 goes on to the content type check.
    if (!statusCodes.isEmpty() && !statusCodes.contains(statusCode)) {
      return false;
    }
    // use fast lane if no body expected
    if (contentTypeString == null) {
      // A null content type means no body is expected, so the status check alone decides and the
      // content writers are not consulted.
      return true;
    }
    // check, whether one of the contentWriters matches
    for (ContentWriter contentWriter : contentWriters) {
      if (contentWriter.match(contentTypeString, accepted)) {
        return true;
      }
    }
    // A content type was given but no writer accepted it; this includes the case where no writers
    // are configured at all.
    return false;
  }

  /** process the response */
  public void handleResponse(int statusCode, VariableContainer responseVars, HttpServletResponse response,
                             Map<String,Object> requestVars, AcceptedMediaTypes accepted)
                             throws ConfigurationException {
    // The status is set before anything else; the error paths below may replace it, either by
    // setting it again or through sendError.
    response.setStatus(statusCode);
    logger.fine("handle http response");
    parameterWriter.writeParameters(responseVars, response);
    try {
      // An error status that carries no "MSG" variable becomes an HttpException, which the catch
      // below turns into sendError with the same status instead of a configured body.
      if (HTTPStatus.isErrorCode(statusCode) && responseVars.getVariable("MSG")  == null)
        throw new HttpException(statusCode);
      // Runs after writeParameters, so headers are already on the response if this throws an
      // EpiBaseException and the catch replaces the body with an error response.
      parameterWriter.checkValues(responseVars.getProperties());
      // shortcut for no body
      if (HttpServletResponse.SC_NO_CONTENT == statusCode) {
        // 204 No Content never gets a body, even when content writers are configured.
        return;
      } else {
        // May yield null when no content type variable was set; the writers are still asked to
        // match in that case.
        String contentTypeString = RestExecHelper.getContentTypeString(responseVars);
        // empty responses may be possible if no content type has been set.
        for (ContentWriter contentWriter : contentWriters) {
          // The first matching writer wins, so the order of contentWriters decides precedence when
          // several accept the same type.
          if (contentWriter.match(contentTypeString, accepted)) {
            contentWriter.write(responseVars, response);
            return;
          }
        }
        // If no writer matched, the response is left without a body; the warning is skipped when
        // no writers exist, because then no body is expected.
        if (!contentWriters.isEmpty()) {
          logMissingResponseWarning(contentTypeString, accepted);
        }
      }
    }
    catch (EpiBaseException epiE) {
      handleError(epiE, response, accepted);
    }

  }

  /**
   * Builds one of four messages; for example, "text/plain" with a non-empty accept list gives "no
   * response defined for text/plain; accepted are ...", while a null type with an empty accept
   * list gives "no response found".
   */
  static String getAcceptErrorText(String contentTypeString, AcceptedMediaTypes accepted) {
    StringBuilder sb = new StringBuilder();
    if (contentTypeString != null) {
      sb.append("no response defined for ");
      sb.append(contentTypeString);
      if (!accepted.isEmpty()) {
        sb.append("; accepted are ");
        sb.append(accepted.toString());
      }
    } else {
      if (!accepted.isEmpty()) {
        sb.append("missing content type; accepted are ");
        sb.append(accepted.toString());
      } else {
        sb.append("no response found");
      }

    }
    return sb.toString();
  }

  static void logMissingResponseWarning(String contentTypeString, AcceptedMediaTypes accepted) {
    // The level check avoids building the message text when warnings are not logged.
    if (logger.isLoggable(Level.WARNING)) {
      logger.warning(getAcceptErrorText(contentTypeString, accepted));
    }
  }

  /**
   * Renders an HTML error page for the given status; if the client does not accept text/html, only
   * the status is set and the body stays empty.
   */
  public void handleError(int statusCode, ErrorObject errorObject,
                          HttpServletResponse response, AcceptedMediaTypes acceptedMediaTypes) {
    String contentType = "text/html";
    if (!acceptedMediaTypes.isAcceptable(contentType)) {
      // return empty status
      response.setStatus(statusCode);
      return;
    }
    response.setContentType(contentType);

    try {
      HTMLDocWriter genHtmlDoc = new HTMLDocWriter("iso-8859-1");
      ServletOutputStream output = response.getOutputStream();
      // The page is rendered into memory first, so its byte size is known for setContentLength
      // before anything reaches the client.
      ByteArrayISO8859Writer byteWriter = new ByteArrayISO8859Writer(2048);
      if (errorObject != null) {
        genHtmlDoc.writeError(statusCode,
                              errorObject.getErrorMessage(),
                              errorObject.getErrorContext(),
                              errorObject.getScenarioContext(),
                              byteWriter);
      } else {
        // Without an error object, the page shows only the status, with no message and no context.
        genHtmlDoc.writeError(statusCode, null, null, byteWriter);
      }
      // Status and length are set before writeTo, since headers cannot change once the output
      // stream has committed the response.
      response.setStatus(statusCode);
      response.setContentLength(byteWriter.size());
      byteWriter.writeTo(output);
      byteWriter.destroy();
    }
    catch (IOException ioE) {
      // If writing fails, 500 is set; after the response is committed the servlet container
      // ignores this status change.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.log(Level.SEVERE, "failed to write error response", ioE);
    }
  }

  /** handle problems in the EDS eco system */
  public void handleError(EpiBaseException epiE, HttpServletResponse response, AcceptedMediaTypes acceptedMediaTypes) {
    String msg = epiE.getMessage();
    try {
      if (epiE instanceof HttpException) {
        HttpException httpE = (HttpException)epiE;
        int statusCode = httpE.getStatusCode();
        logger.log(Level.SEVERE, "HTTP error " + statusCode+ ": " + msg, epiE);
        // For an HttpException the servlet container builds the error page through sendError, so
        // acceptedMediaTypes is not consulted on this branch.
        response.sendError(statusCode, msg);
      } else {
        logger.log(Level.SEVERE, "failed to handle HTTP request", epiE);
        int sc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        response.setStatus(sc);
        if (acceptedMediaTypes.isAcceptable("text/html")) {
          String contentType = "text/html";
          response.setContentType(contentType);
          // A missing message, or the literal text "null", is replaced by the exception class name
          // so that the page still names the problem.
          if (msg == null || msg.equals("null")) {
            msg = epiE.getClass().getName();
          }
          ServletOutputStream output = response.getOutputStream();
          HTMLDocWriter genHtmlDoc = new HTMLDocWriter("iso-8859-1");
          ByteArrayISO8859Writer byteWriter = new ByteArrayISO8859Writer(2048);
          genHtmlDoc.writeError(sc, msg, null, byteWriter);
          byteWriter.flush();
          response.setContentLength(byteWriter.size());
          byteWriter.writeTo(output);
          byteWriter.destroy();
        }
      }
    }
    catch (IOException ioE) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.log(Level.SEVERE, "failed to write HTTP error response", ioE);
    }
  }

  /** handle problems of general Java */
  public void handleError(String errorMessage, Exception javaE,
                          HttpServletResponse response, AcceptedMediaTypes acceptedMediaTypes) {
    // General Java failures always map to 500; errorMessage is both logged with the stack trace
    // and shown on the HTML page.
    try {
      logger.log(Level.SEVERE, errorMessage, javaE);
      int sc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      response.setStatus(sc);
      String contentType = "text/html";
      if (acceptedMediaTypes.isAcceptable(contentType)) {
        response.setContentType(contentType);
        ServletOutputStream output = response.getOutputStream();
        HTMLDocWriter genHtmlDoc = new HTMLDocWriter("iso-8859-1");
        ByteArrayISO8859Writer byteWriter = new ByteArrayISO8859Writer(2048);
        genHtmlDoc.writeError(sc, errorMessage, null, byteWriter);
        byteWriter.flush();
        response.setContentLength(byteWriter.size());
        byteWriter.writeTo(output);
        byteWriter.destroy();
      }
    }
    catch (IOException ioE) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.log(Level.SEVERE, "failed to write HTTP error response", ioE);
    }
  }


}
