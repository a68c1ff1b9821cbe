package emds.epi.impl.rest;

import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.MethodSet;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.http.OrchUserRealm;

import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Binds one resource's path pattern to its method handlers; a request is dispatched to the first
 * handler whose match succeeds, so the list order decides between overlapping handlers.
 */
public class RestResourceHandler {
  static private Logger logger = Logger.getLogger("emds.runtime.http.rest");

  /** the compiled path pattern */
  private Pattern pathPattern;
  /** the parameter reader for path parameters */
  private ParameterReader parameterReader;
  /** the method handlers for this resource */
  private List<MethodHandler> methodHandlers;

  public RestResourceHandler(Pattern pathPattern,
                             ParameterReader parameterReader,
                             List<MethodHandler> methodHandlers) {
    this.pathPattern = pathPattern;
    this.parameterReader = parameterReader;
    this.methodHandlers = methodHandlers;
  }

  /** evaluate the request path and read all path parameters from it
    *
    * @param vars   the map to write path parameters into
    * @param path  the URI path
    */
  public boolean match(Map<String,Object> vars, String path) {
    Matcher match = pathPattern.matcher(path);
    // The pattern is not anchored, so find() plus start()==0 pins the match to the path start;
    // with the end check below, the pattern must cover the whole path, e.g. "/a/b" is rejected for
    // a resource "/a".
    if (match.find() && match.start() == 0) {
      // the pattern may be matched multiple times; however only the whole path is of interest here.
      if (match.end() < path.length()) {
        return false;
      }
      // Path parameters are written into vars only on a full match; a failed match leaves vars
      // untouched.
      parameterReader.eval(vars, match);
      return true;
    } else {
      return false;
    }
  }

  /** return all allowed HTTP method for this resource */
  public MethodSet getAllowedMethods() {
    MethodSet result = new MethodSet(new MethodName[0]);
    for (MethodHandler methodHandler : methodHandlers) {
      result.add(methodHandler.getMethodName());
    }
    return result;
  }

  /**
   * Returns false when no method handler accepts the method name, leaving the response untouched.
   */
  public boolean process(Map<String,Object> vars, String uriExt, String uriQuery, MethodName methodName,
                         HttpServletRequest req, HttpServletResponse resp) {

    vars.put("URL", req.getRequestURL().toString());
    logHeaders(req, Level.FINE);
    Principal p = req.getUserPrincipal();
    // The security context is only assigned for this realm's user with a non-null principal;
    // otherwise it is left as it was.
    if (p instanceof OrchUserRealm.OrchestraUser) {
      OrchUserRealm.OrchestraUser orchuser = (OrchUserRealm.OrchestraUser)p;
      if(orchuser.getPrincipal()!= null){
    	  SecurityContext.assignUserPrincipal(orchuser.getPrincipal());
      }
    }

    // Parameters are read before handler selection because each handler's match receives the
    // filled vars.
    parameterReader.eval(vars, uriExt, uriQuery, req);
    for (MethodHandler methodHandler: methodHandlers) {
      if (methodHandler.match(methodName, vars, uriExt, uriQuery)) {
        methodHandler.process(vars, uriExt, uriQuery, req, resp);
        return true;
      }
    }
    return false;
  }



  private void logHeaders(HttpServletRequest request, Level level) {

   // The guard skips enumerating headers entirely when the level is disabled.
   if (logger.isLoggable(level)) {
    String paramName = null;
    String paramValue = null;

    @SuppressWarnings("unchecked")
	Enumeration<?> enu = request.getHeaderNames();
    logger.log(level,"HTTP Headers:");

    while (enu.hasMoreElements()) {
      paramName = (String)enu.nextElement();
      logger.log(level, "Parameter name: {0}", paramName);

      // Authorization, Proxy-Authorization and Cookie values are compared case-insensitively
      // because header names are not case-sensitive in HTTP.
      paramValue = request.getHeader(paramName);
      // credentials are not written to the log
      if ("Authorization".equalsIgnoreCase(paramName) || "Proxy-Authorization".equalsIgnoreCase(paramName)
          || "Cookie".equalsIgnoreCase(paramName)) {
        paramValue = "***";
      }
      logger.log(level, "Parameter value: {0}", paramValue);
      }
   }

	}

}
