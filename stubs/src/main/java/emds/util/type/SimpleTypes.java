/* Stand-in for the Orchestra platform's SimpleTypes: only what the REST module calls. */
package emds.util.type;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public abstract class SimpleTypes {
	private static DatatypeFactory factory;

	public static synchronized DatatypeFactory getFactory() {
		if (factory == null) {
			try {
				factory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
		return factory;
	}

	public static int castInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.parseInt(value.toString().trim());
	}
}
