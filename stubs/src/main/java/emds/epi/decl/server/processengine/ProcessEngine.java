/* Stand-in for the Orchestra platform's process engine: creates an instance of the arguments and ends it at once. */
package emds.epi.decl.server.processengine;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.util.logging.Logger;

public class ProcessEngine {
	static Logger logger = Logger.getLogger("emds.runtime.processengine");

	/** the instance's variables are the arguments; the parameters past them are not evaluated by this stand-in */
	public ProcessInstance createProcessInstance(String origin, Reference<ProcessModell> processModelRef, int startEventId,
			VariableContainer arguments, ProcessCreationHandler creationHandler, Object parentToken, Object correlation,
			boolean transacted, String userInfo, boolean debug, boolean trace, boolean suspended, boolean persistent,
			Object priority, Object listener) {
		logger.info(origin + " starts " + processModelRef + " at event " + startEventId);
		ProcessInstance instance = new ProcessInstance(arguments);
		if (creationHandler != null)
			creationHandler.onProcessCeration(instance, new ProcessToken());
		instance.end();
		return instance;
	}
}
