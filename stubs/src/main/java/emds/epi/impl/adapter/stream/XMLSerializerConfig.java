/* Stand-in for the Orchestra platform's XML serializer configuration: only what the REST module calls. */
package emds.epi.impl.adapter.stream;

public class XMLSerializerConfig implements Cloneable {
	private String encoding = "UTF-8";

	public XMLSerializerConfig() {
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
