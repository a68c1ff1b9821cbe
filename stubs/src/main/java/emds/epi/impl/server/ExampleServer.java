/* The start: does the Orchestra server's part for the REST module (stand-in services, then RestServiceRegistryImpl loaded and deployed). */
package emds.epi.impl.server;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestClientConfig;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceMapping;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.wadl.AbstractMethod;
import emds.epi.decl.modell.wadl.ClientMethod;
import emds.epi.decl.modell.wadl.Method;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.ParameterStyle;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.rest.RestServiceRegistryImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.Duration;
import emds.util.communication.HttpConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExampleServer {
	public static final String SCENARIO = "PersonScenario";
	public static final Reference<ProcessModell> ECHO = new Reference<ProcessModell>(SCENARIO, "ProcessModell", "Echo");
	public static final ProcessScenarioReader scenario = new ProcessScenarioReader();

	public static void main(String[] args) throws Exception {
		RestServiceRegistryImpl registry = start(args.length > 0 ? Integer.parseInt(args[0]) : 8819);
		SimpleServletEngine engine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
		DeploymentManager deployment = new DeploymentManager();
		List<Resource> provided = personResources(false);
		RestServiceConfig service = new RestServiceConfig(new Reference<RestServiceConfig>(SCENARIO, "RestService", "PersonService"),
				"PersonService", "persons", new Resources("/rest", provided));
		registry.onInstall(service, deployment);
		registry.onActivate(service.getReference(), deployment);
		RestClientConfig client = client("PersonClient", engine.getHTTPURL() + "/rest", personResources(true));
		registry.onInstall(client, deployment);

		LocalVars request = new LocalVars();
		request.setVariable("name", "Doe");
		registry.getServiceClient(client.getReference()).submit("GET /persons", request, new EndOfOperationHandler() {
			public void operationCompleted(VariableContainer vars) {
				System.out.println("GET /persons: " + vars.getVariable("HTTPStatusCode") + ", X-Name: " + vars.getVariable("XName"));
			}

			public void operationFailed(VariableContainer vars) {
				System.out.println("GET /persons failed: " + vars.getDefaultError().getErrorMessage());
			}
		}, false);
		System.out.println("serving " + engine.getHTTPURL() + "/rest");
		Thread.currentThread().join();
	}

	/** registers the stand-in services and loads the REST module as the server would */
	public static RestServiceRegistryImpl start(int port) throws Exception {
		SimpleServletEngine engine = new SimpleServletEngine(port, 8443, 8444);
		engine.start();
		ServiceRegistry.registerServiceInstance("ServletEngine", engine);
		ServiceRegistry.registerServiceInstance("PersistenceService", new PersistenceService(Map.of(SCENARIO, scenario)));
		ServiceRegistry.registerServiceInstance("ProcessEngine", new ProcessEngine());
		ServiceRegistry.registerServiceInstance("LandscapeDirectory", new LandscapeDirectory());
		ServiceRegistry.registerServiceInstance("EnterpriseServiceRegistry", new EnterpriseServiceRegistry());
		scenario.add(ECHO, new ProcessModell(new ArrayList<>(), List.of(new EventStart(1, null))));
		RestServiceRegistryImpl registry = new RestServiceRegistryImpl();
		registry.loadConfiguration(ConfigurationElement.parse(
				"<service><processorFactory class='emds.epi.impl.rest.ProcessInstanceFactory'/></service>"));
		return registry;
	}

	/** GET /persons?name=... answers X-Name; POST /Person/{ident} echoes its XML or JSON body and answers X-Ident */
	public static List<Resource> personResources(boolean client) {
		List<Representation> bodies = List.of(body("text/xml"), body("application/xml"), body("application/json"));
		Resource persons = new Resource("/persons", List.of(param("name", ParameterStyle.query)), List.of(
				method(client, MethodName.GET, "/persons", null, List.of(new Response(List.of(200), List.of(param("X-Name", ParameterStyle.header)), List.of())),
						List.of(new Assignment("name", "name")), List.of(new Assignment("XName", "name")))));
		Resource person = new Resource("/Person/{ident}", List.of(param("ident", ParameterStyle.template)), List.of(
				method(client, MethodName.POST, "/Person/{ident}", new Request(List.of(), bodies, false),
						List.of(new Response(List.of(200), List.of(param("X-Ident", ParameterStyle.header)), bodies)),
						List.of(new Assignment("MSG", "MSG"), new Assignment("ident", "ident")),
						List.of(new Assignment("MSG", "MSG"), new Assignment("XIdent", "ident")))));
		return List.of(persons, person);
	}

	public static Parameter param(String name, ParameterStyle style) {
		return new Parameter(name, style, "string", false, false, null);
	}

	public static Representation body(String mediaType) {
		return new Representation(mediaType, null, List.of());
	}

	/** a provided method mapped to the echo process by its assignments, or a client method; both of one service interface */
	public static AbstractMethod method(boolean client, MethodName name, String path, Request request, List<Response> responses,
			List<Assignment> requestAssignments, List<Assignment> responseAssignments) {
		Reference<ServiceInterface> interfaceRef = new Reference<ServiceInterface>(SCENARIO, "ServiceInterface", name + " " + path);
		scenario.add(interfaceRef, new ServiceInterface(name + " " + path, List.of(), List.of()));
		if (client)
			return new ClientMethod(name, null, request, responses);
		ServiceMapping mapping = new ServiceMapping(interfaceRef, ECHO, requestAssignments, responseAssignments, false);
		return new Method(name, null, request, responses, mapping, false);
	}

	/** a client of the resources whose endpoint is the URL, with every interface of the scenario's methods */
	public static RestClientConfig client(String name, String endpoint, List<Resource> resources) throws Exception {
		Reference<URLData> urlRef = new Reference<URLData>(SCENARIO, "URLData", name);
		ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class).addEntry(urlRef, new URLData(new URL(endpoint)));
		List<Reference<ServiceInterface>> interfaces = new ArrayList<Reference<ServiceInterface>>();
		for (Resource resource : resources) {
			for (AbstractMethod method : resource.getMethods())
				interfaces.add(new Reference<ServiceInterface>(SCENARIO, "ServiceInterface", method.getName() + " " + resource.getPath()));
		}
		return new RestClientConfig(new Reference<RestClientConfig>(SCENARIO, "RestServiceClient", name),
				new Resources("", resources), interfaces, urlRef, new HttpConfig(new Duration(5000), new Duration(30000)));
	}
}
