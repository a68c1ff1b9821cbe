/* Stand-in for the Orchestra platform's MimeHelper: only what the REST module calls. */
package emds.util;

import emds.epi.decl.server.message.MessageProperties;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public abstract class MimeHelper {

	/** the charset parameter of a content type, null when there is none or the type is invalid */
	public static String getCharset(String contentType) {
		try {
			return new ContentType(contentType).getParameter("charset");
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getContentType(MessageProperties properties) {
		return properties.get("Content-Type");
	}

	public static String getFilename(MessageProperties properties) {
		return properties.get("FILENAME");
	}
}
