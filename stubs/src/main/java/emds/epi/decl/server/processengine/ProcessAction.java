/* Stand-in for the Orchestra platform's process actions: only what the REST module calls. */
package emds.epi.decl.server.processengine;

public enum ProcessAction {
	PROCESS_END
}
