/* Stand-in for the Orchestra platform's outbound HTTP handler: no proxy or log-in is rebuilt. */
package emds.util.communication;

import emds.epi.decl.server.landscape.entries.URLData;

import org.apache.http.impl.client.HttpClientBuilder;

public class HttpOutboundHandler2 {

	public void initialize(HttpConfig httpConfig) {
	}

	public void prepareAuthenticationAndProxy(HttpClientBuilder clientBuilder, URLData urlData) {
	}
}
