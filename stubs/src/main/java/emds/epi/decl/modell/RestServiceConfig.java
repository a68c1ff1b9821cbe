/* Stand-in for the Orchestra platform's RestServiceConfig: a REST service that Orchestra provides. */
package emds.epi.decl.modell;

import emds.epi.decl.modell.wadl.Resources;

public class RestServiceConfig extends RestServiceDeclaration {
	private final Reference<RestServiceConfig> reference;
	private final String name;
	private final String description;

	public RestServiceConfig(Reference<RestServiceConfig> reference, String name, String description, Resources resources) {
		super(resources);
		this.reference = reference;
		this.name = name;
		this.description = description;
	}

	public Reference<RestServiceConfig> getReference() {
		return reference;
	}

	@Override
	public String getProcessScenarioID() {
		return reference.getProcessScenarioID();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** log-in is not rebuilt: no authentication (3 would be client certificates) */
	public int getAuthMethod() {
		return 0;
	}

	public boolean isUsePlainHTTP() {
		return true;
	}

	/** TLS is not rebuilt */
	public boolean isUseSecureSocket() {
		return false;
	}
}
