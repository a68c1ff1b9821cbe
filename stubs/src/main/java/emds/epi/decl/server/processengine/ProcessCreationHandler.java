/* Stand-in for the Orchestra platform's ProcessCreationHandler: told when the engine created an instance. */
package emds.epi.decl.server.processengine;

public interface ProcessCreationHandler {
	void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken);

	int getDerivedPriority(int defaultPriority);
}
