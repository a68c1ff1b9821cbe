/* Stand-in for the Orchestra platform's connection factory: hands out its landscape entry. */
package emds.epi.decl.server.landscape;

public class ConnectionFactory {
	private final Object entry;

	public ConnectionFactory(Object entry) {
		this.entry = entry;
	}

	public Object getEntry() {
		return entry;
	}
}
