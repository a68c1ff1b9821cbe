/*
 * Drives RestServiceRegistryImpl's lifecycle calls directly in the deployment's order and checks
 * the effect through real requests and the EnterpriseServiceRegistry's URL list. Other tests check
 * that clients are found by their full reference, that a configuration or a process model the code
 * cannot use is refused, and that a method whose process cannot start is left out of the deployed
 * resource.
 */
package emds.epi.impl.rest;

import static emds.epi.impl.server.ExampleServer.SCENARIO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestClientConfig;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.ServiceMapping;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.wadl.Method;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.impl.server.ExampleServer;
import emds.util.LocalizedStringRepository;

import java.util.List;

import org.junit.jupiter.api.Test;

/** RestServiceRegistryImpl's lifecycle as the server's deployment drives it, and ProcessInstanceFactory */
class RegistryTest extends ServerTestBase {

	@Test
	void lifecycleServesOnlyWhileActiveAndRegistersTheURLs() throws Exception {
		// The registry of service URLs that install fills and uninstall empties for SCENARIO.
		EnterpriseServiceRegistry esr = ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		RestServiceConfig config = new RestServiceConfig(new Reference<RestServiceConfig>(SCENARIO, "RestService", "Life"),
				"Life", "life", new Resources("/life", ExampleServer.personResources(false)));
		registry.onInstall(config, null);
		// Install already registers the URLs, before any activation: the WADL address and one
		// sample per request with Value appended to each parameter name, as nameValue and
		// identValue.
		assertTrue(esr.getServiceProviderURLs(SCENARIO).containsAll(List.of(engine.getHTTPURL() + "/life/?wadl",
				engine.getHTTPURL() + "/life/persons?name=nameValue", engine.getHTTPURL() + "/life/Person/identValue")));
		// Installed but not yet active, the service answers 404.
		assertEquals(404, send("GET", "/life/persons?name=a", null, null).statusCode());
		registry.onActivate(config.getReference(), null);
		assertEquals("a", send("GET", "/life/persons?name=a", null, null).headers().firstValue("X-Name").orElse(null));
		registry.onDeActivate(config.getReference(), null);
		assertEquals(404, send("GET", "/life/persons?name=a", null, null).statusCode());
		// Uninstalling an active service also stops it and removes its URLs.
		registry.onActivate(config.getReference(), null);
		registry.onUnInstall(config.getReference(), null);
		assertEquals(404, send("GET", "/life/persons?name=a", null, null).statusCode());
		assertTrue(esr.getServiceProviderURLs(SCENARIO).isEmpty());

		// releaseService stops a deployed and active service too.
		deploy("Life", "/life", ExampleServer.personResources(false));
		registry.releaseService();
		assertEquals(404, send("GET", "/life/persons?name=a", null, null).statusCode());
	}

	@Test
	void serviceClientIsFoundByItsReferenceOnly() throws Exception {
		RestClientConfig client = ExampleServer.client("Known", engine.getHTTPURL() + "/rest", ExampleServer.personResources(true));
		registry.onInstall(client, null);
		assertSame(RestClientImpl.class, registry.getServiceClient(client.getReference()).getClass());
		// Lookup needs the whole reference: an unknown name fails, and so does the right name
		// under the RestService type.
		assertThrows(ConfigurationException.class,
				() -> registry.getServiceClient(new Reference<RestClientConfig>(SCENARIO, "RestServiceClient", "Unknown")));
		assertThrows(ConfigurationException.class,
				() -> registry.getServiceClient(new Reference<RestServiceConfig>(SCENARIO, "RestService", "Known")));
		registry.onUnInstall(client.getReference(), null);
		assertThrows(ConfigurationException.class, () -> registry.getServiceClient(client.getReference()));
	}

	@Test
	void configurationWithoutProcessorFactoryIsRefused() throws Exception {
		// A fresh registry loaded from an empty service element has no processor factory and
		// refuses.
		assertThrows(ConfigurationException.class,
				() -> new RestServiceRegistryImpl().loadConfiguration(ConfigurationElement.parse("<service/>")));
	}

	@Test
	void processModelWithoutStartEventIsRefusedAndItsMethodLeftOut() throws Exception {
		Reference<ProcessModell> timer = new Reference<ProcessModell>(SCENARIO, "ProcessModell", "Timer");
		// The timer model's only start is EventStart 1 named timer, which buildProcessor refuses
		// with the localized message; startsWith pins its English text.
		ExampleServer.scenario.add(timer, new ProcessModell(List.of(), List.of(new EventStart(1, "timer"))));
		Method echo = (Method) ExampleServer.method(false, MethodName.GET, "/timed", null, List.of(), copy(), copy());
		ServiceMapping mapping = new ServiceMapping(echo.getServiceMapping().getServiceInterface(), timer, copy(), copy(), false);
		ConfigurationException refused = assertThrows(ConfigurationException.class,
				() -> new ProcessInstanceFactory().buildProcessor(mapping, true));
		assertEquals(LocalizedStringRepository.get("exception.process_model_has_no_suitable_startevent"), refused.getMessage());
		assertTrue(refused.getMessage().startsWith("The process model"));

		// The same mapping under a GET sits next to a working POST: deploy still succeeds, but the
		// GET is left out, so a GET gets Allow: POST and POST answers 200.
		Method timed = new Method(MethodName.GET, null, null, List.of(new Response(List.of(200), List.of(), List.of())), mapping, false);
		Method post = (Method) ExampleServer.method(false, MethodName.POST, "/timed", null, List.of(), copy(), copy());
		deploy("Timed", "/timed", List.of(new Resource("/run", List.of(), List.of(timed, post))));
		assertEquals("POST", send("GET", "/timed/run", null, null).headers().firstValue("Allow").orElse(null));
		assertEquals(200, send("POST", "/timed/run", null, null).statusCode());
	}
}
