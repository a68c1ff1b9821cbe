/* Stand-in for the Orchestra platform's WADL model: the HTTP methods. */
package emds.epi.decl.modell.wadl;

public enum MethodName {
	GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
}
