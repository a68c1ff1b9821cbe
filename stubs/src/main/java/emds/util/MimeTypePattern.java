/* Stand-in for the Orchestra platform's MIME type pattern: type/subtype with '*' wildcards, parameters ignored. */
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.Locale;

public class MimeTypePattern {
	private final String text;
	private final String type;
	private final String subType;

	private MimeTypePattern(String text, String type, String subType) {
		this.text = text;
		this.type = type;
		this.subType = subType;
	}

	/** null for a null or empty text */
	public static MimeTypePattern parsePattern(String text) throws ConfigurationException {
		if (text == null || text.trim().isEmpty())
			return null;
		String[] parts = baseType(text).split("/", -1);
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty())
			throw new ConfigurationException("invalid media type " + text);
		return new MimeTypePattern(text.trim(), parts[0], parts[1]);
	}

	private static String baseType(String text) {
		int semi = text.indexOf(';');
		return (semi < 0 ? text : text.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
	}

	/** a null content type matches only * / * */
	public boolean matches(String contentType) {
		if (contentType == null)
			return "*".equals(type) && "*".equals(subType);
		String[] parts = baseType(contentType).split("/", -1);
		if (parts.length != 2)
			return false;
		return ("*".equals(type) || type.equals(parts[0])) && ("*".equals(subType) || subType.equals(parts[1]));
	}

	/** the declared type when it has no wildcard, else null */
	public String getDefaultContentType() {
		return text.contains("*") ? null : text;
	}
}
