/* Stand-in for the Orchestra platform's servlet engine: only what the REST module calls; serves HTTP through Jetty 9.4. */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.RestServiceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Plain HTTP on localhost. Each REST service gets its own servlet context at its base path,
 * with the servlet mounted at "/". The HTTPS ports only appear in URLs: TLS is not rebuilt.
 */
public class SimpleServletEngine {
	private static final Logger logger = Logger.getLogger(SimpleServletEngine.class.getName());

	private final int httpPort;
	private final int httpsPort;
	private final int httpsAuthPort;
	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	private final ContextHandlerCollection contexts = new ContextHandlerCollection();
	private final Map<Reference<RestServiceConfig>, ServletContextHandler> contextsByService = new HashMap<>();

	/** @param httpPort 0 for any free port */
	public SimpleServletEngine(int httpPort, int httpsPort, int httpsAuthPort) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.httpsAuthPort = httpsAuthPort;
		connector.setHost("localhost");
		connector.setPort(httpPort);
		server.addConnector(connector);
		server.setHandler(contexts);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public synchronized void registerServlet(HttpServlet servlet, RestServiceConfig config) throws EpiBaseException {
		String base = config.getResources().getBase();
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(base);
		// "/rest" goes to the servlet as it is, not redirected to "/rest/"
		context.setAllowNullPathInfo(true);
		context.addServlet(new ServletHolder(servlet), "/");
		removeContext(config.getReference());
		contextsByService.put(config.getReference(), context);
		contexts.addHandler(context);
		// stopped and started again with the server, also when added while it runs
		contexts.manage(context);
		if (contexts.isStarted()) {
			try {
				context.start();
			} catch (Exception e) {
				removeContext(config.getReference());
				throw new TechnicalException("failed to start the REST service at " + base, e, false);
			}
		}
	}

	public synchronized void unRegisterServlet(RestServiceConfig config) {
		removeContext(config.getReference());
	}

	private void removeContext(Reference<RestServiceConfig> reference) {
		ServletContextHandler context = contextsByService.remove(reference);
		if (context == null) {
			return;
		}
		contexts.removeHandler(context);
		try {
			context.stop();
		} catch (Exception e) {
			logger.log(Level.WARNING, "failed to stop the REST service at " + context.getContextPath(), e);
		}
	}

	public String getHTTPURL() {
		int port = connector.getLocalPort();
		return "http://localhost:" + (port > 0 ? port : httpPort);
	}

	public String getHTTPSURL() {
		return "https://localhost:" + httpsPort;
	}

	public String getHTTPSAuthURL() {
		return "https://localhost:" + httpsAuthPort;
	}
}
