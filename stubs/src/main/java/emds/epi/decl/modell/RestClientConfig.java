/* Stand-in for the Orchestra platform's RestClientConfig: a REST service that a process calls. */
package emds.epi.decl.modell;

import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.communication.HttpConfig;

import java.util.List;

public class RestClientConfig extends RestServiceDeclaration {
	private final Reference<RestClientConfig> reference;
	private final List<Reference<ServiceInterface>> supportedInterfaces;
	private final Reference<URLData> urlDataRef;
	private final HttpConfig httpConfig;

	public RestClientConfig(Reference<RestClientConfig> reference, Resources resources,
			List<Reference<ServiceInterface>> supportedInterfaces, Reference<URLData> urlDataRef, HttpConfig httpConfig) {
		super(resources);
		this.reference = reference;
		this.supportedInterfaces = supportedInterfaces;
		this.urlDataRef = urlDataRef;
		this.httpConfig = httpConfig;
	}

	public Reference<RestClientConfig> getReference() {
		return reference;
	}

	@Override
	public String getProcessScenarioID() {
		return reference.getProcessScenarioID();
	}

	/** the interfaces of this client; the in-memory scenario holds them all */
	public List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader scenario) {
		return supportedInterfaces;
	}

	public Reference<URLData> getURLDataRef() {
		return urlDataRef;
	}

	public HttpConfig getHttpConfig() {
		return httpConfig;
	}
}
