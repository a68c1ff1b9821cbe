/* Stand-in for the Orchestra platform's HTTP status helper: only what the REST module calls. */
package emds.epi.decl.modell.wadl;

import org.eclipse.jetty.http.HttpStatus;

public abstract class HTTPStatus {

	public static boolean isErrorCode(int statusCode) {
		return statusCode >= 400;
	}

	public static boolean isSuccessCode(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	/** the reason phrase of a status code */
	public static String lookupMessage(int statusCode) {
		return HttpStatus.getMessage(statusCode);
	}
}
