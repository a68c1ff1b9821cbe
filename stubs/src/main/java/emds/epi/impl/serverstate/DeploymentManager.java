/* Stand-in for the Orchestra server's deployment manager: only passed through by the REST module. */
package emds.epi.impl.serverstate;

public class DeploymentManager {
}
