/* Stand-in for the Orchestra platform's HTTP settings of a client: its timeouts. */
package emds.util.communication;

import emds.util.Duration;

public class HttpConfig {
	private final Duration connectTimeout;
	private final Duration readTimeout;

	public HttpConfig(Duration connectTimeout, Duration readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	public Duration getReadTimeout() {
		return readTimeout;
	}
}
