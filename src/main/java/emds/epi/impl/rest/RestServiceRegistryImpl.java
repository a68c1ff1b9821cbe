/*
 * Keeps the deployed REST services and REST clients, each in a map keyed by its configuration
 * reference, and follows the deployment manager's install, activate, deactivate and uninstall
 * callbacks. loadConfiguration has to run before any service is installed, because the processor
 * factory and ignore flag it sets are passed into each RestServiceImpl. Installing a service only
 * builds it; it starts serving when onActivate calls activate. When an EnterpriseServiceRegistry
 * service exists, installed providers are published there and removed again on uninstall.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestClientConfig;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.wadl.AbstractMethod;
import emds.epi.decl.modell.wadl.Doc;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ExternalServiceRegistry;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.HashMap;
import java.util.Map;

public class RestServiceRegistryImpl extends StatefulServiceImpl implements ExternalServiceRegistry, RestServiceRegistry {
	private ProcessorFactory processorFactory;
	private Map<Reference<RestServiceConfig>, RestServiceImpl> serviceMap = new HashMap<Reference<RestServiceConfig>, RestServiceImpl>();
	private Map<Reference<RestClientConfig>, RestClientImpl> clientMap = new HashMap<Reference<RestClientConfig>, RestClientImpl>();
	private boolean ignoreServiceMapping;

	public RestServiceRegistryImpl() {
		super(new Class[] { RestServiceConfig.class, RestClientConfig.class });
	}

	public String getName() {
		return "ExternalServiceRegistry";
	}

	/**
	 * A second install with an equal reference replaces the map entry; the earlier servlet is not
	 * deactivated here.
	 */
	public RestServiceImpl installServlet(RestServiceConfig serviceDecl) throws EpiBaseException {
		RestServiceImpl restService = new RestServiceImpl(serviceDecl, processorFactory, ignoreServiceMapping);
		serviceMap.put(serviceDecl.getReference(), restService);
		return restService;
	}

	/**
	 * Only servlets are affected; installed clients stay in their map.
	 */
	public void deactivateAllServlets() {
		for (RestServiceImpl restService : serviceMap.values()) {
			restService.deactivate();
		}
		serviceMap.clear();
	}

	@Override
	public RestClientImpl getServiceClient(Reference<? extends ScenarioElement> serviceRef) throws EpiBaseException {
		if (serviceRef.getTypeName().equals("RestServiceClient")) {
			RestClientImpl client = clientMap.get(serviceRef);
			if (client == null) {
				throw new ConfigurationException("service not found for " + serviceRef);
			}
			return client;
		}
		throw new ConfigurationException("service not found for " + serviceRef);
	}

	/**
	 * A processorFactory child element is required. Only the exact value "true" of
	 * ignoreServiceRegistry sets the flag, and an absent attribute counts as "false". The loaded
	 * class is cast to ProcessorFactory, so a class of another type fails with ClassCastException.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		String PROCESSOR_FACTORY_TAG = "processorFactory";
		ConfigurationElement factoryElement = configurationElement.getChild(PROCESSOR_FACTORY_TAG);
		if (factoryElement == null) {
			throw new ConfigurationException("Element " + PROCESSOR_FACTORY_TAG + " is missing in REST service configuration");
		}
		ignoreServiceMapping = "true".equals(configurationElement.getAttribute("ignoreServiceRegistry", "false"));
		this.processorFactory = (ProcessorFactory) ClassLoaderHelper.loadClassFromConfiguration(factoryElement);
	}

	@Override
	public void onInstall(ScenarioElement element, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onInstall(element, deploymentManager);
		if (element instanceof RestServiceConfig) {
			installServiceProvider((RestServiceConfig) element);
		} else if (element instanceof RestClientConfig) {
			installServiceClient((RestClientConfig) element);
		}
	}

	/**
	 * The servlet is built before the registry lookup, so it exists even when no enterprise
	 * registry is running.
	 */
	private void installServiceProvider(RestServiceConfig serviceDecl) throws EpiBaseException {
		installServlet(serviceDecl);
		EnterpriseServiceRegistry enterpriseServiceRegistry = ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		if (enterpriseServiceRegistry == null) {
			// no enterprise service registry --> all ok
			return;
		}
		SimpleServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
		String scenarioId = serviceDecl.getProcessScenarioID();
		Resources res = serviceDecl.getResources();
		String base = res.getBase();
		String serviceName = serviceDecl.getName();
		String serviceDescription = serviceDecl.getDescription();
		// E.g. description "Orders" gives "query WADL for Orders"; without a description the text
		// stays "query WADL".
		String descr = "query WADL";
		if (serviceDescription != null) {
			descr = descr + " for " + serviceDescription;
		}
		// The URL ends in "/?wadl", the query string that WADLGenerator accepts.
		String wadlURL = servletEngine.getHTTPURL() + base + "/?wadl";

		enterpriseServiceRegistry.registerServiceProvider(scenarioId, serviceName, descr, wadlURL);

		// Each method of each resource is registered once per URL built below, described by its
		// doc title, else its doc content, else an empty text.
		for (Resource resource : res.getResources()) {
			for (AbstractMethod method : resource.getMethods()) {
				String name = method.getName().name();
				Doc doc = method.getDoc();
				String desc = "";
				if (doc != null) {
					if (doc.hasTitle()) {
						desc = doc.getTitle();
					} else if (doc.getContent() != null) {
						desc = doc.getContent();
					}
				}
				StringBuilder urlBuilder = new StringBuilder(200);
				urlBuilder.append(base);
				RestServiceHelper.createUrlPattern(urlBuilder, resource, method.getRequest());
				String urlExt = urlBuilder.toString();
				// this authentication mode is registered only with the authenticated HTTPS URL
				if (serviceDecl.getAuthMethod() == 3) {
					String sslURL = servletEngine.getHTTPSAuthURL() + urlExt;
					enterpriseServiceRegistry.registerServiceProvider(scenarioId, name, desc, sslURL);
				} else {
					if (serviceDecl.isUsePlainHTTP()) {
						String url = servletEngine.getHTTPURL() + urlExt;
						enterpriseServiceRegistry.registerServiceProvider(scenarioId, name, desc, url);
					}
					if (serviceDecl.isUseSecureSocket()) {
						String sslURL = servletEngine.getHTTPSURL() + urlExt;
						enterpriseServiceRegistry.registerServiceProvider(scenarioId, name, desc, sslURL);
					}
				}
			}
		}
	}

	private void installServiceClient(RestClientConfig clientConfig) throws EpiBaseException {
		RestClientImpl restClient = new RestClientImpl(clientConfig);
		clientMap.put(clientConfig.getReference(), restClient);
	}

	@Override
	public void onUnInstall(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onUnInstall(reference, deploymentManager);
		if ("RestService".equals(reference.getTypeName())) {
			removeServiceProvider((Reference<RestServiceConfig>) reference);
		} else if ("RestServiceClient".equals(reference.getTypeName())) {
			removeServiceClient((Reference<RestClientConfig>) reference);
		}
	}

	/**
	 * Entries in the enterprise registry are removed by process scenario ID, the key they were
	 * registered under, whether or not a servlet was found in the map.
	 */
	private void removeServiceProvider(Reference<RestServiceConfig> reference) {
		RestServiceImpl restService = serviceMap.remove(reference);
		if (restService != null) {
			restService.deactivate();
		}
		EnterpriseServiceRegistry enterpriseServiceRegistry = ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		if (enterpriseServiceRegistry == null) {
			// no enterprise service registry --> all ok
			return;
		}
		enterpriseServiceRegistry.removeExternalServiceProviders(reference.getProcessScenarioID());
	}

	private void removeServiceClient(Reference<RestClientConfig> reference) {
		clientMap.remove(reference);
	}

	public void releaseService() {
		deactivateAllServlets();
	}

	@Override
	public void onActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onActivate(reference, deploymentManager);
		if (reference.hasType("RestService")) {
			activateService((Reference<RestServiceConfig>) reference);
		}
	}

	public void activateService(Reference<RestServiceConfig> reference) throws EpiBaseException {
		RestServiceImpl restService = serviceMap.get(reference);
		if (restService != null) {
			restService.activate();
		}
	}

	@Override
	public void onDeActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onDeActivate(reference, deploymentManager);
		RestServiceImpl restService = serviceMap.get(reference);
		if (restService != null) {
			restService.deactivate();
		}
	}

}
