/* Stand-in for the Orchestra platform's REST model helper: only what the REST module calls. */
package emds.epi.decl.modell.wadl;

import emds.util.type.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public abstract class RestHelper {

	/** the variable name of a parameter: every character but letters, digits and '_' dropped */
	public static String makeVariableName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char ch : name.toCharArray()) {
			if (Character.isLetterOrDigit(ch) || ch == '_')
				sb.append(ch);
		}
		return sb.toString();
	}

	/** the resource path followed by one query expression of the resource's and then the request's query parameters */
	public static String createUrlTemplateString(Resource resource, Request request) {
		List<String> names = new ArrayList<String>();
		addQueryNames(names, resource.getParameters());
		if (request != null)
			addQueryNames(names, request.getParameters());
		if (names.isEmpty())
			return resource.getPath();
		return resource.getPath() + "{?" + String.join(",", names) + "}";
	}

	private static void addQueryNames(List<String> names, List<Parameter> parameters) {
		for (Parameter par : parameters) {
			if (par.getStyle() == ParameterStyle.query)
				names.add(par.isRepeating() ? par.getName() + "*" : par.getName());
		}
	}

	/** e.g. "GET /persons" */
	public static String getUniqueMethodName(Resource resource, AbstractMethod method) {
		return method.getName() + " " + resource.getPath();
	}

	/** false when the request sends its parameters as a form */
	public static boolean isAddQueryParametersToURL(Request request) {
		for (Representation repr : request.getRepresentations()) {
			String mediaType = repr.getMediaType();
			if ("application/x-www-form-urlencoded".equals(mediaType) || "multipart/form-data".equals(mediaType))
				return false;
		}
		return true;
	}

	public static ArgumentType makeOrchestraType(Parameter parameter) {
		return ArgumentType.forName(parameter.getType());
	}
}
