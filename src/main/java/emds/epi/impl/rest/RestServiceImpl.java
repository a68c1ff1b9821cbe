/*
 * Dispatches HTTP requests for one configured REST service to a list of resource handlers,
 * followed by a final handler that serves WADL. Each doX method strips the context path, decodes
 * the rest and offers it to the handlers in list order. The first handler whose pattern matches
 * decides the outcome alone, because the loop either returns after a successful process call or
 * breaks. A refused method or an unmatched path falls through to the HttpServlet defaults.
 * Requests arrive only after activate registers the servlet with the servlet engine, and
 * deactivate unregisters it under the same declaration.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.RestServiceConfig;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.MethodSet;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.http.SimpleServletEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestServiceImpl extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("emds.runtime.http.rest");
	private RestServiceConfig declaration;
	/**
	 * Handlers in match order: one per declared resource, in declaration order, then the WADL
	 * handler; the list is not changed after construction.
	 */
	private List<RestResourceHandler> resourceHandlers;

	public RestServiceImpl(RestServiceConfig decl, ProcessorFactory processorFactory, boolean ignoreServiceMapping) throws EpiBaseException {
		this.declaration = decl;
		Resources res = decl.getResources();
		this.resourceHandlers = new ArrayList<RestResourceHandler>(res.getResourceCount());
		RestServiceBuilder serviceBuilder = new RestServiceBuilder(decl, processorFactory);
		for (Resource resource : res.getResources()) {
			resourceHandlers.add(serviceBuilder.buildResourceHandler(resource, ignoreServiceMapping));
		}
		// The WADL handler comes last and matches "/", so a declared resource whose pattern also
		// matches "/" wins and hides it; it has no parameters and a single WADLGenerator, which
		// accepts only GET with the query "wadl".
		Pattern pattern = RestServiceBuilder.buildPattern("/");
		List<Parameter> parameters = Collections.emptyList();
		ParameterReader parameterReader = new ParameterReader(parameters);
		List<MethodHandler> methodHandlers = new ArrayList<MethodHandler>(1);
		methodHandlers.add(new WADLGenerator(decl));
		RestResourceHandler wadlHandler = new RestResourceHandler(pattern, parameterReader, methodHandlers);
		resourceHandlers.add(wadlHandler);
	}

	/**
	 * Until this registration with the ServletEngine service, the constructed handlers receive no
	 * requests.
	 */
	public void activate() throws EpiBaseException {
		SimpleServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
		servletEngine.registerServlet(this, declaration);
	}

	public void deactivate() {
		SimpleServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
		servletEngine.unRegisterServlet(declaration);

	}

	/**
	 * The first matching handler supplies the allowed methods. If it processes OPTIONS itself and
	 * leaves status 200 without an Allow header, that set is added; its own Allow header or
	 * another status is left alone. If it declines, or nothing matches, Allow comes from that set,
	 * which stays empty when no handler matched. No call to super is made, so the default OPTIONS
	 * answer is never produced.
	 */
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
		MethodSet allowedMethods = new MethodSet(new MethodName[0]);
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				allowedMethods = resourceHandler.getAllowedMethods();
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.OPTIONS, req, resp)) {
					if (resp.getStatus() == HttpServletResponse.SC_OK) {
						String allowed = resp.getHeader("Allow");
						if (allowed == null) {
							resp.setHeader("Allow", allowedMethods.asNameList());
						}
					}
					return;
				} else {
					break;
				}
			}
		}
		resp.setHeader("Allow", allowedMethods.asNameList());
	}

	public String getContextPath() {
		return this.getServletContext().getContextPath();
	}

	/**
	 * Cuts as many leading characters as the context path has, e.g. context "/shop" and URI
	 * "/shop/orders/7" give "/orders/7", then passes the rest through
	 * MyUrlDecoder.decodeAllButSlash; it relies on the URI beginning with the context path.
	 */
	private String getPath(HttpServletRequest req) {
		String contextPath = getContextPath();
		String uri = req.getRequestURI();
		int contextlen = contextPath.length();
		String result = uri.substring(contextlen);
		return MyUrlDecoder.decodeAllButSlash(result);
	}

	/**
	 * HttpServlet.service has no branch for PATCH and answers unknown methods with 501, so PATCH
	 * is routed to doPatch here while every other method keeps the standard dispatch.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getMethod();
		if ("PATCH".equals(method)) {
			doPatch(req, resp);
		} else {
			super.service(req, resp);
		}
	}

	/**
	 * If the matched handler declines GET, a warning is logged and Allow is set, then super.doGet
	 * answers 405 for HTTP/1.1 or 400 otherwise; a path that no handler matches gets the same
	 * default answer, but without an Allow header.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.GET, req, resp)) {
					return;
				} else {
					setAllowHeader(req, resp, MethodName.GET, resourceHandler);
					break;
				}
			}
		}
		super.doGet(req, resp);
	}

	/**
	 * A declined HEAD sets no Allow header here. super.doHead runs doGet with a body-less
	 * response, so the handlers are tried again for GET, and a resource that handles GET then
	 * answers the HEAD.
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.HEAD, req, resp)) {
					return;
				} else {
					break;
				}
			}
		}
		super.doHead(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.POST, req, resp)) {
					return;
				} else {
					setAllowHeader(req, resp, MethodName.POST, resourceHandler);
					break;
				}
			}
		}
		super.doPost(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.PUT, req, resp)) {
					return;
				} else {
					setAllowHeader(req, resp, MethodName.PUT, resourceHandler);
					break;
				}
			}
		}
		super.doPut(req, resp);
	}

	/**
	 * HttpServlet has no doPatch to fall back on, so its default is written out below: 405 when
	 * the protocol string ends in "1.1", 400 otherwise, the same choice the inherited doX methods
	 * make.
	 */
	protected void doPatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.PATCH, req, resp)) {
					return;
				} else {
					setAllowHeader(req, resp, MethodName.PATCH, resourceHandler);
					break;
				}
			}
		}

		String protocol = req.getProtocol();
		String msg = "HTTP method PATCH not supported";
		if (protocol.endsWith("1.1")) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
		}

	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getPath(req);
		for (RestResourceHandler resourceHandler : resourceHandlers) {
			HashMap<String, Object> vars = new HashMap<String, Object>();
			if (resourceHandler.match(vars, path)) {
				String uriExt = req.getPathInfo();
				String uriQuery = req.getQueryString();
				if (resourceHandler.process(vars, uriExt, uriQuery, MethodName.DELETE, req, resp)) {
					return;
				} else {
					setAllowHeader(req, resp, MethodName.DELETE, resourceHandler);
					break;
				}
			}
		}
		super.doDelete(req, resp);
	}

	/**
	 * Allow is set only for HTTP/1.1, the case in which the default answer that follows is 405; an
	 * HTTP/1.0 request gets 400 and no header, though the warning is logged either way.
	 */
	static private void setAllowHeader(HttpServletRequest req, HttpServletResponse resp, MethodName methodName, RestResourceHandler resourceHandler) {
		MethodSet allowedMethods = resourceHandler.getAllowedMethods();
		String allowed = allowedMethods.asNameList();
		if (logger.isLoggable(Level.WARNING)) {
			String errMsg = String.format("HTTP method %s is not allowed by URL %s; allowed methods are %s", methodName, req.getRequestURL(), allowed);
			logger.warning(errMsg);
		}
		String protocol = req.getProtocol();
		if (protocol.endsWith("1.1")) {
			resp.setHeader("Allow", allowed);
		}
	}
}
