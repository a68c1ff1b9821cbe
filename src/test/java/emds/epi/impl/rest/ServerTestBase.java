/*
 * Shared fixture for the REST tests: startServer starts the example server, keeps its registry and
 * servlet engine in static fields and registers TestProcessEngine as ProcessEngine, which the
 * tests count on to run the deployed services' processes. Subclasses deploy services in their own
 * @BeforeAll, which JUnit runs after this one, and talk to them with send; stopServer releases the
 * registry before stopping the engine.
 */
package emds.epi.impl.rest;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.server.ExampleServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** the servlet engine on a free port and RestServiceRegistryImpl loaded as the start does */
abstract class ServerTestBase {
	static RestServiceRegistryImpl registry;
	static SimpleServletEngine engine;
	/**
	 * One instance for every test class, registered again at each start; it holds only the latest
	 * arguments.
	 */
	static final TestProcessEngine process = new TestProcessEngine();
	/**
	 * Pinned to HTTP/1.1 so plain http requests go without the HTTP/2 upgrade the client's default
	 * version tries.
	 */
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void startServer() throws Exception {
		registry = ExampleServer.start(0);
		engine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
		ServiceRegistry.registerServiceInstance("ProcessEngine", process);
	}

	@AfterAll
	static void stopServer() throws Exception {
		registry.releaseService();
		engine.stop();
	}

	/** the tests' process: the start's echo engine; it keeps its last arguments and answers a text "reply" as its message */
	static class TestProcessEngine extends ProcessEngine {
		/**
		 * volatile, since the request thread writes it and the test thread reads it after the
		 * answer.
		 */
		volatile VariableContainer arguments;

		@Override
		public ProcessInstance createProcessInstance(String origin, Reference<ProcessModell> model, int startEventId,
				VariableContainer arguments, ProcessCreationHandler handler, Object parentToken, Object correlation,
				boolean transacted, String userInfo, boolean debug, boolean trace, boolean suspended, boolean persistent,
				Object priority, Object listener) {
			this.arguments = arguments;
			// A reply is turned into a UTF-8 text/plain MSG before the process is created, so the
			// process answers with it.
			Object reply = arguments.getVariable("reply");
			if (reply != null)
				arguments.setVariable("MSG", new Message(reply.toString().getBytes(StandardCharsets.UTF_8), Map.of("Content-Type", "text/plain")));
			return super.createProcessInstance(origin, model, startEventId, arguments, handler, parentToken, correlation,
					transacted, userInfo, debug, trace, suspended, persistent, priority, listener);
		}
	}

	/** assignments that copy each variable under its own name */
	static List<Assignment> copy(String... names) {
		// A mutable list in argument order; with no names it is empty, as the tests use for
		// methods without assignments.
		List<Assignment> assignments = new ArrayList<Assignment>();
		for (String name : names)
			assignments.add(new Assignment(name, name));
		return assignments;
	}

	/** a provided REST service, installed and activated as the server's deployment does */
	static RestServiceConfig deploy(String name, String base, List<Resource> resources) throws Exception {
		// Install then activate: RegistryTest shows an installed service answers 404 until it is
		// activated.
		RestServiceConfig config = new RestServiceConfig(new Reference<RestServiceConfig>(ExampleServer.SCENARIO, "RestService", name),
				name, null, new Resources(base, resources));
		registry.onInstall(config, null);
		registry.onActivate(config.getReference(), null);
		return config;
	}

	/** a real HTTP request; headers as name, value pairs */
	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception {
		// A null body sends no body; extra headers come as name, value pairs, and an odd count
		// throws ArrayIndexOutOfBoundsException.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(engine.getHTTPURL() + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (contentType != null)
			builder.header("Content-Type", contentType);
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		return http.send(builder.build(), BodyHandlers.ofString());
	}
}
