package emds.epi.impl.rest;

import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.RestHelper;

/** helper for the URI templates of RESTful services. */
abstract public class RestServiceHelper {

  /** create URL pattern from the resource definition to be consumed by the method call.
    * Every template variable is expanded to its name followed by "Value".
    *
    * @param uriExtensionBuffer the buffer to fill
    * @param resource the resource definition
    * @param restRequest the request definition
    */
  static public void createUrlPattern(StringBuilder uriExtensionBuffer,
                                      Resource resource,
                                      Request restRequest)
                                      throws ConfigurationException {
    // The template is derived from both the resource and the request definition.
    String template = RestHelper.createUrlTemplateString(resource, restRequest);

    try {
      UriTemplate uriTemplate = UriTemplate.fromTemplate(template);
      // Every variable is bound to its own name plus "Value", e.g. "/orders/{id}" expands to
      // "/orders/idValue".
      for (String varName : uriTemplate.getVariables()) {
        String varValue = varName+"Value";
        uriTemplate = uriTemplate.set(varName, varValue);
      }
      String expandedUri = uriTemplate.expand();
      // The result is appended, so existing buffer content is kept in front.
      uriExtensionBuffer.append(expandedUri);

    }
    catch (MalformedUriTemplateException mutE) {
      throw new ConfigurationException("Wrong URI template", mutE);
    }

  }

  /** parse uri template to check its syntax
    *
    * @param template   the URI Template
    *
    * @throws ConfigurationException   when the template is not a valid URI template
    */
  static public void parseUriTemplate(String template)
                                      throws ConfigurationException {
    try {
      // The parsed template is discarded; only the syntax check matters.
      UriTemplate.fromTemplate(template);
    }
    catch (MalformedUriTemplateException e) {
      throw new ConfigurationException("Invalid template " + template);
    }
  }
}
