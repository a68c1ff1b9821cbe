/* Stand-in for the Orchestra platform's ClassLoaderHelper: only what the REST module calls. */
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;

public abstract class ClassLoaderHelper {

	/** a new instance of the class named by the element's class attribute */
	public static Object loadClassFromConfiguration(ConfigurationElement element) throws ConfigurationException {
		String className = element.getAttribute("class", null);
		if (className == null)
			throw new ConfigurationException("attribute class is missing");
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("cannot create " + className, e);
		}
	}
}
