/* Stand-in for the Orchestra platform's stream view of a message's content. */
package emds.epi.decl.server.message;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;

public class StreamRepresentation implements Closeable {
	private final byte[] bytes;
	private final String contentType;

	public StreamRepresentation(byte[] bytes, String contentType) {
		this.bytes = bytes;
		this.contentType = contentType;
	}

	public InputStream getStream() {
		return new ByteArrayInputStream(bytes);
	}

	public long getContentLength() {
		return bytes.length;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public void close() {
	}
}
