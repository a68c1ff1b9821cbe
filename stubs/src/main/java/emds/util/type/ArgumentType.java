/* Stand-in for the Orchestra platform's argument types: casts a value to string, int, boolean, decimal or dateTime. */
package emds.util.type;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

public enum ArgumentType {
	STRING, INT, BOOLEAN, DECIMAL, DATETIME;

	/** the type of a WADL type name; every other name is a string */
	public static ArgumentType forName(String typeName) {
		if ("int".equals(typeName))
			return INT;
		if ("boolean".equals(typeName))
			return BOOLEAN;
		if ("decimal".equals(typeName))
			return DECIMAL;
		if ("dateTime".equals(typeName))
			return DATETIME;
		return STRING;
	}

	/** null stays null */
	public Object cast(Object value) {
		if (value == null)
			return null;
		String text = value.toString().trim();
		switch (this) {
		case INT:
			return SimpleTypes.castInt(value);
		case BOOLEAN:
			if (!"true".equals(text) && !"false".equals(text))
				throw new IllegalArgumentException("invalid boolean " + text);
			return Boolean.valueOf(text);
		case DECIMAL:
			return new BigDecimal(text);
		case DATETIME:
			return value instanceof XMLGregorianCalendar ? value : SimpleTypes.getFactory().newXMLGregorianCalendar(text);
		default:
			return value.toString();
		}
	}
}
