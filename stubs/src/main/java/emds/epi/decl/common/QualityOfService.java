/* Stand-in for the Orchestra platform's quality of service of a runtime context. */
package emds.epi.decl.common;

public enum QualityOfService {
	VOLATILE
}
