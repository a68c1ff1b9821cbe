/*
 * Contract for one HTTP method of a resource: match decides whether a request applies, and process
 * handles it with the extracted variables.
 */
package emds.epi.impl.rest;

import emds.epi.decl.modell.wadl.MethodName;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MethodHandler
{
  MethodName getMethodName();

  boolean match(MethodName method, Map<String,Object> vars, String uriExt, String uriQuery);

  void process(Map<String,Object> vars, String uriExt, String uriQuery, HttpServletRequest req, HttpServletResponse resp);
}
