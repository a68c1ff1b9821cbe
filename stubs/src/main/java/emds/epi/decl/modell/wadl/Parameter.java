/* Stand-in for the Orchestra platform's WADL model: a template, query, header or form parameter. */
package emds.epi.decl.modell.wadl;

public class Parameter {
	private final String name;
	private final ParameterStyle style;
	private final String type;
	private final boolean required;
	private final boolean repeating;
	private final String defaultValue;

	/** @param type string, int, boolean, decimal, dateTime, binary or message */
	public Parameter(String name, ParameterStyle style, String type, boolean required, boolean repeating, String defaultValue) {
		this.name = name;
		this.style = style;
		this.type = type;
		this.required = required;
		this.repeating = repeating;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public ParameterStyle getStyle() {
		return style;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isRepeating() {
		return repeating;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
