/* Stand-in for the Orchestra platform's scenario element: the common type of a scenario's declarations. */
package emds.epi.decl.modell;

public interface ScenarioElement {
}
