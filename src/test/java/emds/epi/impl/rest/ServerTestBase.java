package emds.epi.impl.rest;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.server.ExampleServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** the servlet engine on a free port and RestServiceRegistryImpl loaded as the start does */
abstract class ServerTestBase {
	static RestServiceRegistryImpl registry;
	static SimpleServletEngine engine;
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void startServer() throws Exception {
		registry = ExampleServer.start(0);
		engine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
	}

	@AfterAll
	static void stopServer() throws Exception {
		registry.releaseService();
		engine.stop();
	}

	/** a provided REST service, installed and activated as the server's deployment does */
	static RestServiceConfig deploy(String name, String base, List<Resource> resources) throws Exception {
		RestServiceConfig config = new RestServiceConfig(new Reference<RestServiceConfig>(ExampleServer.SCENARIO, "RestService", name),
				name, null, new Resources(base, resources));
		registry.onInstall(config, null);
		registry.onActivate(config.getReference(), null);
		return config;
	}

	/** a real HTTP request; headers as name, value pairs */
	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(engine.getHTTPURL() + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (contentType != null)
			builder.header("Content-Type", contentType);
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		return http.send(builder.build(), BodyHandlers.ofString());
	}
}
