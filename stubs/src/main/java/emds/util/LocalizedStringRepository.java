/* Stand-in for the Orchestra platform's localized texts: read from the resource bundle LocalizedStrings. */
package emds.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class LocalizedStringRepository {

	/** the text of the key, the key itself when there is none */
	public static String get(String key) {
		try {
			return ResourceBundle.getBundle("LocalizedStrings").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
