/* Stand-in for the Orchestra platform's TechnicalException: only what the REST module calls. */
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	/** @param temporary true when a retry may succeed (not evaluated by this stand-in) */
	public TechnicalException(String message, boolean temporary) {
		super(message);
	}

	public TechnicalException(String message, Throwable cause, boolean temporary) {
		super(message, cause);
	}
}
