package emds.epi.impl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.server.ExampleServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the provider jobs over real HTTP */
class ProviderTest extends ServerTestBase {

	@BeforeAll
	static void deployServices() throws Exception {
		deploy("PersonService", "/rest", ExampleServer.personResources(false));
	}

	@Test
	void getAnswersHeaderComputedFromQuery() throws Exception {
		HttpResponse<String> response = send("GET", "/rest/persons?name=Doe", null, null);
		assertEquals(200, response.statusCode());
		assertEquals("Doe", response.headers().firstValue("X-Name").orElse(null));
	}
}
