/* Stand-in for the Orchestra platform's message type declaration: only referenced by the REST module. */
package emds.epi.decl.modell;

public class MessageType implements ScenarioElement {
}
