package emds.epi.impl.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.RestHelper;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * helper for REST handlers
 */
public abstract class RestExecHelper {
  /**
   * basic logger
   */
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	/**
	 * get the status code to return to the client
	 * @param responseVars variables containing the status code
	 * @param defaultCode default code returned if code not found
	 * @return status code
	 */
	public static int getStatusCode(VariableContainer responseVars, int defaultCode) {
		// Reads the same HTTPStatusCode key that RestClientResponseReader.receive fills.
		Object codeValue = responseVars.getVariable("HTTPStatusCode");
		int resultCode = defaultCode;
		 if (codeValue != null) {
			try {
				// A value that cannot be cast is logged and the default is kept.
				resultCode = SimpleTypes.castInt(codeValue);
			} catch (Exception e) {
			  logger.severe("Invalid status code " + codeValue);
			}
		}
		// Anything outside 100..599 falls back to the default, e.g. a cast value of 700. The
		// default itself is not range-checked.
		if (resultCode < 100 || resultCode >= 600) {
		  logger.severe("invalid HTTP status code " + resultCode);
			resultCode = defaultCode;
		}
		return resultCode;
	}

	/**
	 * extracts media type from input variables or body
	 * 
	 * @param responseVars	response variables
	 * @return extracted content type or null if none
	 * @throws EpiBaseException On errors
	 */
	public static String getContentTypeString(VariableContainer responseVars) throws EpiBaseException {
		// A ContentType variable that is not a String is ignored, as is an empty one. In that case
		// the Content-Type property of the MSG message is used, and the result is null when
		// neither exists.
		Object contentTypeVal = responseVars.getVariable("ContentType");
		String contentTypeText = null;
		if (contentTypeVal instanceof String)
		  contentTypeText = (String)contentTypeVal;

		if (contentTypeText == null || contentTypeText.isEmpty()) {
			// If MSG is set it must hold a Message, or the cast throws ClassCastException.
			Message msg = (Message)responseVars.getVariable("MSG");
			if (msg != null)
				contentTypeText = msg.getProperties().get("Content-Type");
		}
		return contentTypeText;
	}

	/**
	 * translate RESTful value in Orchestra
	 * @param parameter parameter reference
	 * @param text text to translate
	 * @return final Java object from text
	 * @throws EpiBaseException On errors
	 */
	public static Object translateValue(Parameter parameter, String text) throws EpiBaseException {
		ArgumentType type = RestHelper.makeOrchestraType(parameter);
		try {
		  // A null text falls back to the parameter's default value, which is cast through the
		  // same type.
		  if(text == null) {
		    Object value = parameter.getDefaultValue();
		    return type.cast(value);
		  }
		  else
		    return type.cast(text);
		}
		catch(Exception e) {
		  // Any cast failure is rethrown as a TechnicalException carrying the type and the text.
		  throw new TechnicalException("invalid " + type + "value " + text, e, false);
		}
	}

	/**
	 * transform value into comma separated string
	 * @param value value to transform
	 * @return new transformed string
	 * @throws ConfigurationException on configuration problems
	 */
	public static String asCommaSeparatedString(Object value) throws ConfigurationException {
		// Three forms are accepted: a String array, a JSON array string, or a List. Items are
		// joined with "," and no spaces and are not escaped, e.g. ["a","b"] gives "a,b".
		if (value instanceof String[]) {
			String[] svalues = (String[])value;
			if (svalues.length == 0)
				return "";
			StringBuilder builder = new StringBuilder(250);
			String sval = svalues[0];
			builder.append(sval);
			for (int index = 1; index < svalues.length; ++index) {
				sval = svalues[index];
				builder.append(',');
				builder.append(sval);
			}
			return builder.toString();
		}
		
		List<String> values = null;
		if (value instanceof String) {
			values = parseJsonArray((String) value);
		}
		else if (value instanceof List) {
	    values = (List)value;
		} 
		else
      throw new ConfigurationException("cannot transform instanceof " + value.getClass().getCanonicalName() + " to comma separated string");
		
		// Empty input of any form yields an empty string.
		if (values.isEmpty()) 
			return "";

		StringBuilder builder = new StringBuilder(250);
		String sval = values.get(0);
		builder.append(sval);
		for (int index = 1; index < values.size(); ++index) {
			sval = values.get(index);
			builder.append(',');
			builder.append(sval);
		}
		return builder.toString();
		
	}

	/**
	 * transform string into list representation
	 * @param value value to transform
	 * @return list as result
	 * @throws ConfigurationException on configuration problems
	 */
	public static List<String> asStringList(Object value) throws ConfigurationException {
		// A List is returned as is, not copied. An array is wrapped by Arrays.asList, so writes
		// through the result reach the caller's array.
		if (value instanceof List)
			return (List)value;

		if (value instanceof String[]) {
			String[] svalues = (String[])value;
			return Arrays.asList(svalues);
		}
		
		// Any other type must be a String holding a JSON array, or the cast throws
		// ClassCastException.
		return RestExecHelper.parseJsonArray((String) value);
	}
	
	/**
	 * parse JSON array into string list
	 * @param sval JSON array
	 * @return List&lt;String&gt; with matching results
	 * @throws ConfigurationException on configuration problems
	 */
	public static List<String> parseJsonArray(String sval) throws ConfigurationException {
		// An empty string is treated as an empty array rather than as invalid JSON.
		if (sval.isEmpty())
			return Collections.emptyList();
		JsonElement json = null;
		try {
			JsonParser jsonParser = new JsonParser();
			json = jsonParser.parse(sval);
		} 
		catch (JsonSyntaxException e) {
			throw new ConfigurationException("invalid JSON", e);
		}
		if (!json.isJsonArray())
			throw new ConfigurationException("invalid JSON array " + sval);
		JsonArray array = json.getAsJsonArray();
		List<String> list = new ArrayList<String>(array.size());
		for (int index = 0; index < array.size(); ++index) {
			JsonElement item = array.get(index);
			// Nested arrays, objects and JSON null items are rejected. Numbers and booleans are
			// kept as their text, e.g. [1,true] gives "1","true".
			if (!item.isJsonPrimitive())
				throw new ConfigurationException("invalid JSON array item " + item);
			list.add(item.getAsString());
		}
		return list;
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(String[] values, Parameter parameter) {
		return toJsonArray(values);
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(String[] values) {
		StringWriter stringWriter = new StringWriter();
		JsonWriter jsonWriter = new JsonWriter(stringWriter);
		try {
			// JsonWriter escapes each value, so quotes and commas inside items survive. On a write
			// error the error is logged and the partly written text is returned.
			jsonWriter.beginArray();
			for (String sval : values)
				jsonWriter.value(sval);
			jsonWriter.endArray();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "failed to write JSON array", e);
		}
		return stringWriter.toString();
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(List<String> values, Parameter parameter) {
	  final boolean revert = false;
		return toJsonArray(values, revert);
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @param revert true if list is reverted
	 * @return JSON array
	 */
	public static String toJsonArray(List<String> values, boolean revert, Parameter parameter) {
		return toJsonArray(values, revert);
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(List<String> values) {
		final boolean revert = false;
		return toJsonArray(values, revert);
	}

	/**
   * create JSON array from passed strings
   * @param values strings to include into array
   * @param revert true if list is reverted
   * @return JSON array
   */
  public static String toJsonArray(List<String> values, boolean revert) {
    StringWriter stringWriter = new StringWriter();
    JsonWriter jsonWriter = new JsonWriter(stringWriter);
    try {
      jsonWriter.beginArray();
      if (revert) {
        // With revert the list is written last item first, e.g. a,b,c becomes ["c","b","a"].
        for (ListIterator<String> it = values.listIterator(values.size()); it.hasPrevious();) {
          String sval = it.previous();
          jsonWriter.value(sval);
        }
      } else {
        for (String sval : values)
          jsonWriter.value(sval);
      }
      jsonWriter.endArray();
    } catch (IOException e) {
      logger.log(Level.SEVERE, "failed to write JSON array", e);
    }
    return stringWriter.toString();
  }

	
	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(Enumeration<String> values, Parameter parameter) {
		return toJsonArray(values);
	}

	/**
	 * create JSON array from passed strings
	 * @param values strings to include into array
	 * @return JSON array
	 */
	public static String toJsonArray(Enumeration<String> values) {
		StringWriter stringWriter = new StringWriter();
		JsonWriter jsonWriter = new JsonWriter(stringWriter);
		try {
			jsonWriter.beginArray();
			// The enumeration is consumed and cannot be read again afterwards.
			while (values.hasMoreElements()) {
				String sval = values.nextElement();
				jsonWriter.value(sval);
			}
			jsonWriter.endArray();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "failed to write JSON array", e);
		}
		return stringWriter.toString();
	}

}
