/* Stand-in for the Orchestra platform's factory loader: the JDK's StAX factory. */
package emds.util;

import javax.xml.stream.XMLOutputFactory;

public abstract class OrchestraFactoryLoader {

	public static XMLOutputFactory newXMLOutputFactory() {
		return XMLOutputFactory.newFactory();
	}
}
