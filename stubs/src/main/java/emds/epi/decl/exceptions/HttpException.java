/* Stand-in for the Orchestra platform's HttpException: only what the REST module calls. */
package emds.epi.decl.exceptions;

public class HttpException extends EpiBaseException {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public HttpException(int statusCode) {
		this(statusCode, "HTTP status " + statusCode);
	}

	public HttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
