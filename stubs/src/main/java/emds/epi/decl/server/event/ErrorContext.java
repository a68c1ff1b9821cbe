/* Stand-in for the Orchestra platform's error context: what failed and where. */
package emds.epi.decl.server.event;

public class ErrorContext {
	private String errorMessage;
	private String errorAction;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorAction() {
		return errorAction;
	}

	public void setErrorAction(String errorAction) {
		this.errorAction = errorAction;
	}
}
