/*
 * Writes sample HTML error output to standard output for inspection. main runs only
 * writeErrorDocument, which fills an error context and a scenario context holding a process
 * context. It passes them with status 401 to HTMLDocWriter.writeError, using the ISO-8859-1
 * charset name. writeErrorBody instead builds a body by hand with HTMLBodyWriter, then renders it
 * into a StringWriter and prints it.
 */
package emds.epi.impl.rest;

import emds.epi.decl.http.HTMLBodyWriter;
import emds.epi.decl.http.HTMLDocWriter;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

public class TestHTMLWriter {

	/*
	 * This class is for manual test of the various output writers
	 */

	private static final String scenarioId = "{1234-5678-abcd-ef01}";
	private static final String modelRef = "{1234-5678-abcd-ef01:ProcessModell}42";

	public static void main(String[] args) throws IOException {
		writeErrorDocument();
	}

	private static void writeErrorBody() throws IOException {
		HTMLBodyWriter htmlWriter = new HTMLBodyWriter();
		htmlWriter.writeLine("<img style='width: 1000px; height: 123px;' alt='Header image' src='/Orchestra/default/content/header.png'></img>");
		htmlWriter.writeTitle("HTTP ERROR 400");
		htmlWriter.writeItem("Message", "Internal server error");
		htmlWriter.writeItem("Request URI", "http://localhost:8089/Test/myTest.html");
		// Each detail table is closed before the next is opened, so the three tables are written
		// one after another.
		HTMLBodyWriter.TableWriter table = htmlWriter.detailTable("Scenario:");
		table.writeItem("Scenario", "DummyScenario");
		table.writeItem("ID", "{1234-5678-abcd-ef01}");
		table.close();
		HTMLBodyWriter.TableWriter elementTable = htmlWriter.detailTable("Processing element");
		elementTable.writeItem("Name", "MyMapping1");
		elementTable.writeItem("Type", "Mapping");
		elementTable.close();

		HTMLBodyWriter.TableWriter errorTable = htmlWriter.detailTable("Error context:");
		errorTable.writeItem("Element", "Mapping1");
		errorTable.writeItem("Error", "Variable MSG has no value");
		errorTable.close();
		StringWriter writer = new StringWriter(1000);
		htmlWriter.writeTo(writer);
		System.out.print(writer.toString());
	}

	private static void writeErrorDocument() throws IOException {
		HTMLDocWriter docWriter = new HTMLDocWriter("iso-8859-1");
		ErrorContext errorContext = new ErrorContext();
		errorContext.setErrorMessage("File is not writeable");
		errorContext.setErrorAction("Opening File");
		ScenarioContext scenarioContext = new ScenarioContext();
		scenarioContext.setName("MyScenario");
		scenarioContext.setReference(scenarioId);
		ProcessContext processContext = new ProcessContext();
		processContext.setName("MyProcess");
		processContext.setReference(modelRef);
		processContext.setType("ProcessModell");
		processContext.setActivityName("write File");
		processContext.setActivityType("Call element");
		// Attaching the process context to the scenario context puts the process and activity
		// details into the same document as the scenario.
		scenarioContext.setProcessor(processContext);
		docWriter.writeError(401, null, errorContext, scenarioContext, new OutputStreamWriter(System.out));
	}
}
