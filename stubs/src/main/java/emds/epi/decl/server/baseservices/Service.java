/* Stand-in for the Orchestra platform's Service: a part that the server loads, configures and releases. */
package emds.epi.decl.server.baseservices;

public interface Service {
	String getName();

	void loadConfiguration(ConfigurationElement configurationElement) throws Exception;

	void releaseService();
}
