/*
 * Runs RestClientImpl.submit over real HTTP against services that deployServices puts on the
 * shared test server. Each test installs a client configuration built from the same resource list
 * as the provider, submits one interface call with variables from vars, and reads the Outcome its
 * callback filled. The provider side runs TestProcessEngine, so a test can check both the client's
 * result variables and the provider's process.arguments.
 */
package emds.epi.impl.rest;

import static emds.epi.decl.modell.wadl.ParameterStyle.header;
import static emds.epi.decl.modell.wadl.ParameterStyle.query;
import static emds.epi.decl.modell.wadl.ParameterStyle.template;
import static emds.epi.impl.server.ExampleServer.method;
import static emds.epi.impl.server.ExampleServer.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.server.ExampleServer;
import emds.util.PropertyMap;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** RestClientImpl.submit against the module's own provider, served over real HTTP */
class ClientTest extends ServerTestBase {

	/** what submit handed to the callback */
	static class Outcome implements EndOfOperationHandler {
		/**
		 * Null until a callback runs; the tests read it as soon as submit returns and unbox it, so
		 * a callback that has not run yet ends in a NullPointerException.
		 */
		Boolean completed;
		VariableContainer vars;

		public void operationCompleted(VariableContainer variables) {
			completed = true;
			vars = variables;
		}

		public void operationFailed(VariableContainer variables) {
			completed = false;
			vars = variables;
		}
	}

	/** the same resources for the provider and the client; the provider also reads the Accept header */
	static List<Resource> resources(boolean client) {
		// Built with other flags than param gives; the tests expect its values back as the JSON
		// array text ["x","y"].
		Parameter tag = new Parameter("tag", query, "string", false, true, null);
		List<Parameter> getParams = new ArrayList<Parameter>(List.of(param("q", query), tag, param("X-Token", header), param("reply", query),
				new Parameter("status", query, "int", false, false, null)));
		// Only the provider declares Accept, so it sees the Accept the client sends on its own;
		// the GET test expects text/plain, the response's only representation.
		if (!client)
			getParams.add(param("Accept", header));
		// Header names match variables without the dash, as X-Token and XToken. Mapping status to
		// HTTPStatusCode lets a request choose its answer code, for example 304; the other inputs
		// come back as X- headers.
		Resource item = new Resource("/item/{id}", List.of(param("id", template)), List.of(method(client, MethodName.GET, "/item/{id}",
				new Request(getParams, List.of(), true),
				List.of(new Response(List.of(200, 304), List.of(param("X-Id", header), param("X-Q", header),
						new Parameter("X-Tags", header, "string", false, true, null), param("X-Token", header), param("X-Accept", header)),
						List.of(new Representation("text/plain", null, List.of())))),
				copy("id", "q", "tag", "XToken", "Accept", "reply", "status", "DYNAMIC_QUERY_PARAMETERS"),
				List.of(new Assignment("HTTPStatusCode", "status"), new Assignment("XId", "id"), new Assignment("XQ", "q"), new Assignment("XTags", "tag"),
						new Assignment("XToken", "XToken"), new Assignment("XAccept", "Accept"), new Assignment("MSG", "MSG")))));
		// Copying DYNAMIC_QUERY_PARAMETERS lets the provider's process show undeclared names that
		// the client adds to the URL-encoded body.
		Resource form = new Resource("/form", List.of(), List.of(method(client, MethodName.POST, "/form",
				new Request(List.of(), List.of(new Representation("application/x-www-form-urlencoded", null, List.of(param("a", query), tag))), true),
				List.of(new Response(List.of(200), List.of(param("X-A", header), new Parameter("X-Tag", header, "string", false, true, null)), List.of())),
				copy("a", "tag", "DYNAMIC_QUERY_PARAMETERS"), List.of(new Assignment("XA", "a"), new Assignment("XTag", "tag")))));
		// Without key the provider answers 400, which errorStatusFailsTheOperationWithItsCode
		// relies on.
		Resource strict = new Resource("/strict", List.of(), List.of(method(client, MethodName.GET, "/strict",
				new Request(List.of(new Parameter("key", query, "string", true, false, null)), List.of(), false),
				List.of(new Response(List.of(200), List.of(), List.of())), copy("key"), copy())));
		return List.of(item, form, strict);
	}

	/**
	 * JUnit runs the superclass's startServer first, so registry and engine exist here.
	 */
	@BeforeAll
	static void deployServices() throws Exception {
		deploy("PersonService", "/rest", ExampleServer.personResources(false));
		deploy("ClientService", "/c", resources(false));
	}

	static Outcome submit(String endpoint, List<Resource> resources, String interfaceName, LocalVars request) throws Exception {
		// The name comes from the hash codes of interface and endpoint, so the two GET /strict
		// tests with different endpoints install under different names.
		var config = ExampleServer.client("Client" + interfaceName.hashCode() + endpoint.hashCode(), endpoint, resources);
		// Must come first: getServiceClient throws ConfigurationException for a reference the
		// registry does not know.
		registry.onInstall(config, null);
		Outcome outcome = new Outcome();
		registry.getServiceClient(config.getReference()).submit(interfaceName, request, outcome, false);
		return outcome;
	}

	/**
	 * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
	 * Values keep their types, such as the Integer 304 or a PropertyMap.
	 */
	static LocalVars vars(Object... namesAndValues) {
		LocalVars vars = new LocalVars();
		for (int i = 0; i < namesAndValues.length; i += 2)
			vars.setVariable((String) namesAndValues[i], namesAndValues[i + 1]);
		return vars;
	}

	@Test
	void getSendsTemplateQueryDynamicAndHeaderParametersAndReadsTheAnswer() throws Exception {
		// The id a b checks a space in a template value, dyn is an undeclared name passed through
		// DYNAMIC_QUERY_PARAMETERS, and reply makes TestProcessEngine answer with a text/plain
		// message.
		Outcome outcome = submit(engine.getHTTPURL() + "/c", resources(true), "GET /item/{id}", vars("id", "a b", "q", "1",
				"tag", "[\"x\",\"y\"]", "XToken", "t", "reply", "hello", "DYNAMIC_QUERY_PARAMETERS", new PropertyMap(Map.of("dyn", "d"))));
		assertTrue(outcome.completed);
		assertEquals(200, outcome.vars.getVariable("HTTPStatusCode"));
		assertEquals("a b", outcome.vars.getVariable("XId"));
		assertEquals("1", outcome.vars.getVariable("XQ"));
		assertEquals("[\"x\",\"y\"]", outcome.vars.getVariable("XTags"));
		assertEquals("t", outcome.vars.getVariable("XToken"));
		assertEquals("text/plain", outcome.vars.getVariable("XAccept"));
		assertEquals("hello", new String(((Message) outcome.vars.getVariable("MSG")).getContent(byte[].class)));
		assertEquals("d", ((PropertyMap) process.arguments.getVariable("DYNAMIC_QUERY_PARAMETERS")).get("dyn"));
	}

	@Test
	void answerWithoutContentGivesItsHeaders() throws Exception {
		// A 304 answer has no content, yet the operation completes and its X-Id header still
		// reaches XId.
		Outcome outcome = submit(engine.getHTTPURL() + "/c", resources(true), "GET /item/{id}", vars("id", "9", "status", 304, "reply", "unchanged"));
		assertTrue(outcome.completed);
		assertEquals(304, outcome.vars.getVariable("HTTPStatusCode"));
		assertEquals("9", outcome.vars.getVariable("XId"));
	}

	@Test
	void postSendsTheMessageSerializedForItsContentType() throws Exception {
		// The document is sent with Content-Type application/json, so submit has to write it as
		// JSON; the answer keeps that type and still yields a Document whose root text is 7.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<Person><ident>7</ident></Person>".getBytes()));
		Outcome outcome = submit(engine.getHTTPURL() + "/rest", ExampleServer.personResources(true), "POST /Person/{ident}",
				vars("ident", "7", "MSG", new Message(doc, Map.of("Content-Type", "application/json"))));
		assertTrue(outcome.completed);
		assertEquals("7", outcome.vars.getVariable("XIdent"));
		Message answer = (Message) outcome.vars.getVariable("MSG");
		assertEquals("application/json", answer.getProperties().get("Content-Type"));
		assertEquals("7", answer.getContent(Document.class).getDocumentElement().getTextContent());
	}

	@Test
	void formPostSendsParametersAndDynamicParametersInTheBody() throws Exception {
		// Here tag is a List; the provider receives it as the same JSON array text, and the space
		// in A 1 survives the form encoding.
		Outcome outcome = submit(engine.getHTTPURL() + "/c", resources(true), "POST /form",
				vars("a", "A 1", "tag", List.of("x", "y"), "DYNAMIC_QUERY_PARAMETERS", new PropertyMap(Map.of("other", "o"))));
		assertTrue(outcome.completed);
		assertEquals("A 1", outcome.vars.getVariable("XA"));
		assertEquals("[\"x\",\"y\"]", outcome.vars.getVariable("XTag"));
		assertEquals("o", ((PropertyMap) process.arguments.getVariable("DYNAMIC_QUERY_PARAMETERS")).get("other"));
	}

	@Test
	void errorStatusFailsTheOperationWithItsCode() throws Exception {
		// The missing key draws a 400, which ends in operationFailed with that status, as text, as
		// the default error's code.
		Outcome outcome = submit(engine.getHTTPURL() + "/c", resources(true), "GET /strict", vars());
		assertFalse(outcome.completed);
		assertEquals("400", outcome.vars.getDefaultError().getErrorCode());
	}

	@Test
	void refusedConnectionFailsTheOperation() throws Exception {
		// Closing the socket bound to port 0 leaves a free port with nothing listening, so the
		// connection is refused and, with no status to report, the error code is ERROR.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Outcome outcome = submit("http://localhost:" + port + "/c", resources(true), "GET /strict", vars("key", "k"));
		assertFalse(outcome.completed);
		assertEquals("ERROR", outcome.vars.getDefaultError().getErrorCode());
	}
}
