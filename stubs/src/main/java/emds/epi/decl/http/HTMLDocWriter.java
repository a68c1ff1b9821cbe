/* Stand-in for the Orchestra platform's HTML document writer: only the error pages the REST module writes. */
package emds.epi.decl.http;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.IOException;
import java.io.Writer;

import emds.epi.decl.modell.wadl.HTTPStatus;

public class HTMLDocWriter {
	private final String encoding;

	/** @param encoding the charset the page is written in, named in its meta charset */
	public HTMLDocWriter(String encoding) {
		this.encoding = encoding;
	}

	public void writeError(int statusCode, String message, ErrorContext errorContext, Writer out) throws IOException {
		writeError(statusCode, message, errorContext, null, out);
	}

	/** @param message null for the error context's message, or else the status code's reason phrase */
	public void writeError(int statusCode, String message, ErrorContext errorContext, ScenarioContext scenarioContext, Writer out) throws IOException {
		if (message == null && errorContext != null) {
			message = errorContext.getErrorMessage();
		}
		if (message == null) {
			message = HTTPStatus.lookupMessage(statusCode);
		}
		HTMLBodyWriter body = new HTMLBodyWriter();
		body.writeTitle("HTTP ERROR " + statusCode);
		body.writeItem("Message", message);
		if (errorContext != null) {
			HTMLBodyWriter.TableWriter table = body.detailTable("Error context:");
			table.writeItem("Error", errorContext.getErrorMessage());
			table.writeItem("Action", errorContext.getErrorAction());
			table.close();
		}
		if (scenarioContext != null) {
			HTMLBodyWriter.TableWriter table = body.detailTable("Scenario:");
			table.writeItem("Name", scenarioContext.getName());
			table.writeItem("Reference", scenarioContext.getReference());
			table.close();
			ProcessContext process = scenarioContext.getProcessor();
			if (process != null) {
				table = body.detailTable("Processing element:");
				table.writeItem("Name", process.getName());
				table.writeItem("Reference", process.getReference());
				table.writeItem("Type", process.getType());
				table.writeItem("Activity", process.getActivityName());
				table.writeItem("Activity type", process.getActivityType());
				table.close();
			}
		}
		body.writeTo(out, encoding);
		out.flush();
	}
}
