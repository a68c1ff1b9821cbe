/* Stand-in for the Orchestra platform's binary value type. */
package emds.util;

public class Base64Binary {
	private final byte[] content;

	public Base64Binary(byte[] content) {
		this.content = content;
	}

	public byte[] getContentBytes() {
		return content;
	}
}
