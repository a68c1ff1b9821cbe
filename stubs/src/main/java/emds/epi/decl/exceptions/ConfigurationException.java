/* Stand-in for the Orchestra platform's ConfigurationException: only what the REST module calls. */
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
