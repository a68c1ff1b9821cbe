/* Stand-in for the Orchestra platform's EventHelper: only what the REST module calls. */
package emds.util;

import emds.epi.decl.server.event.ErrorContext;

public abstract class EventHelper {

	public static ErrorContext createFromThrowable(String action, Throwable throwable) {
		ErrorContext errorContext = new ErrorContext();
		errorContext.setErrorAction(action);
		String message = throwable.getMessage();
		errorContext.setErrorMessage(message != null ? message : throwable.getClass().getName());
		return errorContext;
	}
}
