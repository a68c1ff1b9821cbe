package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.HttpException;
import emds.util.PropertyMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class for handling REST request (parameters)
 */
public class RestRequestHandler {
  /**
   * basic logger
   */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");
	private ParameterReader parameterReader;
	private boolean hasDynamicQueryParameter;
	private List<ContentReader> contentReaders;
  private final boolean optimizeForMassData;

  /**
   * default constructor
   * @param parameterReader reader for parameters
   * @param hasDynamicQueryParameter true if we parse dynamic query parameters
   * @param contentReaders list of reader objects for HTTP content
   * @param optimizeForMassData true if we store read input for large amount of data
   */
	public RestRequestHandler(ParameterReader parameterReader, boolean hasDynamicQueryParameter, List<ContentReader> contentReaders, boolean optimizeForMassData) {
		this.parameterReader = parameterReader;
		this.hasDynamicQueryParameter = hasDynamicQueryParameter;
		this.contentReaders = contentReaders;
    this.optimizeForMassData = optimizeForMassData;
	}

	/**
	 * handle request from client and fill variable map from HTTP 
	 * @param vars destination variable map
	 * @param uriExt URI extension part
	 * @param uriQuery query part
	 * @param req servlet request
	 * @throws EpiBaseException On errors
	 */
	public void handleRequest(Map<String, Object> vars, String uriExt, String uriQuery, HttpServletRequest req) 
	throws EpiBaseException 
	{
		logger.fine("handle http request");
		// Query values are parsed once and used both for parameter evaluation and for the dynamic
		// parameter map.
		Map<String, Object> queryValues = parameterReader.parseQuery(uriQuery);
		parameterReader.eval(vars, uriExt, queryValues, req);
		
		// With no content readers configured, any body is accepted unread. Otherwise the first
		// matching reader wins, and no match gives 415.
		boolean contentReaderFound = this.contentReaders.isEmpty();
		Map<String, Object> formValues = null;
		for (ContentReader contentReader : this.contentReaders) {
			if (contentReader.match(req)) {
				contentReaderFound = true;
				formValues = contentReader.read(req, vars, this.optimizeForMassData);
				break;
			}
		}
		
		if (!contentReaderFound)
			throw new HttpException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "unsupported content type " + req.getContentType());

		// Dynamic parameters are stored as text. Form values are added after query values, so a
		// form field overrides a query parameter with the same name.
		if (this.hasDynamicQueryParameter) {
			Map<String, String> properties = new HashMap<String, String>();
			addQueryParameters(queryValues, properties);
			if (formValues != null) 
				addQueryParameters(formValues, properties);  
			PropertyMap dynamicParameters = new PropertyMap(properties);
			vars.put("DYNAMIC_QUERY_PARAMETERS", dynamicParameters);
		}
		// Value checks run last, after the content reader has had access to vars.
		parameterReader.checkValues(vars);
	}

	/**
	 * add query parameters as text to the target map
	 * @param sourceValues parsed parameter values
	 * @param targetValues all parameter values as text representation
	 */
	private static void addQueryParameters(Map<String, Object> sourceValues, Map<String, String> targetValues) {
		for (Map.Entry<String,Object> pair : sourceValues.entrySet()) {
			String parameterName = pair.getKey();
			Object value = pair.getValue();
			// Values must be non-null, since each is converted with toString.
			String parameterValue = value.toString();
			targetValues.put(parameterName, parameterValue);
		}
	}	

}
