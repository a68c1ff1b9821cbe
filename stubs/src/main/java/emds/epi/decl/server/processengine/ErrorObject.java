/* Stand-in for the Orchestra platform's ErrorObject: the error a process or an operation ended with. */
package emds.epi.decl.server.processengine;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

public class ErrorObject {
	private final String errorCode;
	private final String errorMessage;
	private final ScenarioContext scenarioContext;
	private final ErrorContext errorContext;
	private Message message;

	public ErrorObject(String errorCode, String errorMessage, ScenarioContext scenarioContext, ErrorContext errorContext) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.scenarioContext = scenarioContext;
		this.errorContext = errorContext;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public ScenarioContext getScenarioContext() {
		return scenarioContext;
	}

	public ErrorContext getErrorContext() {
		return errorContext;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
