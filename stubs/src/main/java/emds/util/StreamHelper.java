/* Stand-in for the Orchestra platform's StreamHelper: only what the REST module calls. */
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamHelper {

	public static void copyToStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	public static byte[] readContent(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static String readTextContent(InputStream in, String charset) throws IOException {
		return new String(in.readAllBytes(), charset);
	}
}
