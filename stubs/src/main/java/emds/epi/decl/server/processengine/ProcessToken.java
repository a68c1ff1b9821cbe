/* Stand-in for the Orchestra platform's process token: the root token handed to the creation handler. */
package emds.epi.decl.server.processengine;

public class ProcessToken {
}
