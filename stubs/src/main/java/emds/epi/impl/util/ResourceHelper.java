/* Stand-in for the Orchestra platform's ResourceHelper: only what the REST module calls. */
package emds.epi.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ResourceHelper {

	/** closes the resource, if any, and logs a failure instead of throwing it */
	public static void close(AutoCloseable resource) {
		if (resource == null)
			return;
		try {
			resource.close();
		} catch (Exception e) {
			Logger.getLogger("emds.util").log(Level.FINE, "failed to close " + resource, e);
		}
	}
}
