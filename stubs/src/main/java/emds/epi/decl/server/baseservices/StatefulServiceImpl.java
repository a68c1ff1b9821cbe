/* Stand-in for the Orchestra platform's StatefulServiceImpl: the deployment lifecycle of a service's scenario elements. */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.serverstate.DeploymentManager;

public abstract class StatefulServiceImpl implements Service {
	private final Class<?>[] elementClasses;

	/** @param elementClasses the scenario element classes this service deploys */
	protected StatefulServiceImpl(Class<?>[] elementClasses) {
		this.elementClasses = elementClasses;
	}

	public void onInstall(ScenarioElement element, DeploymentManager deploymentManager) throws EpiBaseException {
		for (Class<?> elementClass : elementClasses) {
			if (elementClass.isInstance(element))
				return;
		}
		throw new ConfigurationException(getName() + " does not deploy " + element.getClass().getName());
	}

	public void onUnInstall(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}

	public void onActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}

	public void onDeActivate(Reference<? extends ScenarioElement> reference, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}
}
