/* Stand-in for the Orchestra platform's base exception: only what the REST module calls. */
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message) {
		super(message);
	}

	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
