/* Stand-in for the Orchestra platform's WADL model: where a parameter is carried. */
package emds.epi.decl.modell.wadl;

public enum ParameterStyle {
	template, query, header
}
