/*
 * Sends raw requests with ServerTestBase.send to services deployed on the test server and checks
 * status codes, response headers and bodies, along with the arguments the provider handed to
 * TestProcessEngine. deployServices adds PersonService under /rest and an ItemService under /items
 * whose resources each exercise one feature: template, query and header parameters, bodies per
 * content type, URL-encoded and multipart forms, a required parameter and a method without a
 * response. process keeps only the last call's arguments, so each check on process.arguments
 * follows the request that set them.
 */
package emds.epi.impl.rest;

import static emds.epi.decl.modell.wadl.ParameterStyle.header;
import static emds.epi.decl.modell.wadl.ParameterStyle.query;
import static emds.epi.decl.modell.wadl.ParameterStyle.template;
import static emds.epi.impl.server.ExampleServer.body;
import static emds.epi.impl.server.ExampleServer.method;
import static emds.epi.impl.server.ExampleServer.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.wadl.Method;
import emds.epi.decl.modell.wadl.MethodName;
import emds.epi.decl.modell.wadl.Parameter;
import emds.epi.decl.modell.wadl.Representation;
import emds.epi.decl.modell.wadl.Request;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Response;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.server.ExampleServer;
import emds.util.PropertyMap;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RestServiceImpl over real HTTP, against services deployed as the start deploys them */
class ProviderTest extends ServerTestBase {
	/**
	 * PATCH takes both types and lists XML before JSON for its answer;
	 * bodiesAreEchoedInTheirContentType expects a JSON request to come back as JSON.
	 */
	static final Representation XML = body("application/xml");
	static final Representation JSON = body("application/json");

	@BeforeAll
	static void deployServices() throws Exception {
		deploy("PersonService", "/rest", ExampleServer.personResources(false));
		// Shared by the DELETE and HEAD answers, which carry the template id as X-Id.
		List<Parameter> idHeader = List.of(param("X-Id", header));
		// The GET's status input becomes HTTPStatusCode, so status=203 chooses 203, one of the
		// codes its response declares. If-Modified-Since is a dateTime header whose variable drops
		// the dashes, IfModifiedSince, and returns as X-Since.
		Resource item = new Resource("/item/{id}", List.of(param("id", template)), List.of(
				method(false, MethodName.GET, "/item/{id}",
						new Request(List.of(new Parameter("status", query, "int", false, false, null),
								new Parameter("tag", query, "string", false, true, null),
								new Parameter("If-Modified-Since", header, "dateTime", false, false, null), param("reply", query)),
								List.of(), false),
						List.of(new Response(List.of(200, 203), List.of(param("X-Id", header),
								new Parameter("X-Tags", header, "string", false, true, null),
								new Parameter("X-Since", header, "dateTime", false, false, null)), List.of(body("text/plain")))),
						copy("id", "status", "tag", "IfModifiedSince", "reply"),
						List.of(new Assignment("XId", "id"), new Assignment("HTTPStatusCode", "status"), new Assignment("XTags", "tag"),
								new Assignment("XSince", "IfModifiedSince"), new Assignment("MSG", "MSG"))),
				method(false, MethodName.PATCH, "/item/{id}", new Request(List.of(), List.of(JSON, XML), false),
						List.of(new Response(List.of(200), List.of(), List.of(XML, JSON))), copy("MSG"), copy("MSG")),
				method(false, MethodName.DELETE, "/item/{id}", null, List.of(new Response(List.of(200), idHeader, List.of())),
						copy("id"), List.of(new Assignment("XId", "id"))),
				method(false, MethodName.HEAD, "/item/{id}", null, List.of(new Response(List.of(200), idHeader, List.of())),
						copy("id"), List.of(new Assignment("XId", "id")))));
		// b is built with the same flags as tag above and comes back as x,y; with
		// DYNAMIC_QUERY_PARAMETERS copied, the test expects undeclared fields from both the query
		// string and the body to land there.
		Resource form = new Resource("/form", List.of(), List.of(method(false, MethodName.POST, "/form",
				new Request(List.of(), List.of(new Representation("application/x-www-form-urlencoded", null,
						List.of(param("a", query), new Parameter("b", query, "string", false, true, null)))), true),
				List.of(new Response(List.of(200), List.of(param("X-A", header), new Parameter("X-B", header, "string", false, true, null)),
						List.of())),
				copy("a", "b", "DYNAMIC_QUERY_PARAMETERS"), List.of(new Assignment("XA", "a"), new Assignment("XB", "b")))));
		// The doc part, typed message and built with the same flags as key, is moved into MSG and
		// answered as the XML body; the note text part goes in as note and comes back as X-Note.
		Resource upload = new Resource("/upload", List.of(), List.of(method(false, MethodName.POST, "/upload",
				new Request(List.of(), List.of(new Representation("multipart/form-data", null,
						List.of(new Parameter("doc", query, "message", true, false, null), param("note", query)))), false),
				List.of(new Response(List.of(200), List.of(param("X-Note", header)), List.of(XML))),
				List.of(new Assignment("MSG", "doc"), new Assignment("note", "note")),
				List.of(new Assignment("MSG", "MSG"), new Assignment("XNote", "note")))));
		Resource strict = new Resource("/strict", List.of(), List.of(method(false, MethodName.GET, "/strict",
				new Request(List.of(new Parameter("key", query, "string", true, false, null)), List.of(), false),
				List.of(new Response(List.of(200), List.of(), List.of())),
						copy("key"), copy())));
		// Built directly with no path, no responses and the last flag set, borrowing the service
		// mapping of a POST /jobs method from ExampleServer.method; the test expects an immediate
		// 200 while the process still receives MSG.
		Method async = new Method(MethodName.POST, null, new Request(List.of(), List.of(XML), false), List.of(),
				((Method) method(false, MethodName.POST, "/jobs", null, List.of(), copy("MSG"), null)).getServiceMapping(), true);
		Resource jobs = new Resource("/jobs", List.of(), List.of(async));
		deploy("ItemService", "/items", List.of(item, form, upload, strict, jobs));
	}

	@Test
	void getReadsTemplateQueryAndHeaderParametersAndWritesTheProcessResult() throws Exception {
		String date = "Wed, 21 Oct 2015 07:28:00 GMT";
		// The decoded id is a/b, so %2F must stay inside the one template segment; in the query
		// '+' is a space and %C3%BC the UTF-8 pair for ü.
		HttpResponse<String> response = send("GET", "/items/item/a%2Fb?status=203&tag=x&tag=y&reply=hello+w%C3%BC", null, null,
				"If-Modified-Since", date);
		assertEquals(203, response.statusCode());
		assertEquals("a/b", response.headers().firstValue("X-Id").orElse(null));
		// The two tag values come back joined by a comma in the header, while the process saw them
		// as JSON array text.
		assertEquals("x,y", response.headers().firstValue("X-Tags").orElse(null));
		assertEquals(date, response.headers().firstValue("X-Since").orElse(null));
		assertEquals("hello wü", response.body());
		assertEquals("[\"x\",\"y\"]", process.arguments.getVariable("tag"));
	}

	@Test
	void bodiesAreEchoedInTheirContentType() throws Exception {
		// endsWith leaves room for whatever the answer puts before the echoed element.
		HttpResponse<String> xml = send("POST", "/rest/Person/7", "text/xml", "<Person><ident>7</ident></Person>");
		assertEquals(200, xml.statusCode());
		assertEquals("7", xml.headers().firstValue("X-Ident").orElse(null));
		assertTrue(xml.body().endsWith("<Person><ident>7</ident></Person>"), xml.body());
		// PATCH gets JSON and must answer in JSON, byte for byte.
		HttpResponse<String> json = send("PATCH", "/items/item/7", "application/json", "{\"Item\":{\"id\":\"7\",\"name\":\"Doe\"}}");
		assertEquals(200, json.statusCode());
		assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(null));
		assertEquals("{\"Item\":{\"id\":\"7\",\"name\":\"Doe\"}}", json.body());
	}

	@Test
	void urlEncodedFormBecomesParametersAndTheRestDynamicQueryParameters() throws Exception {
		// extra comes from the query string and other from the body; both are undeclared and both
		// are expected in DYNAMIC_QUERY_PARAMETERS, while A+1 decodes to A 1.
		HttpResponse<String> response = send("POST", "/items/form?extra=1", "application/x-www-form-urlencoded", "a=A+1&b=x&b=y&other=2");
		assertEquals(200, response.statusCode());
		assertEquals("A 1", response.headers().firstValue("X-A").orElse(null));
		assertEquals("x,y", response.headers().firstValue("X-B").orElse(null));
		PropertyMap dynamic = (PropertyMap) process.arguments.getVariable("DYNAMIC_QUERY_PARAMETERS");
		assertEquals("1", dynamic.get("extra"));
		assertEquals("2", dynamic.get("other"));
	}

	@Test
	void multipartFormReadsMessagePartAndTextPart() throws Exception {
		// a browser sends a plain text field without a Content-Type
		for (String noteType : new String[] { "Content-Type: text/plain; charset=UTF-8\r\n", "" }) {
			// Parts are split on the boundary XyZ with CRLF line ends and closed by --XyZ--; the
			// doc part's filename is expected as the message's FILENAME property.
			String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"d.xml\"\r\nContent-Type: application/xml\r\n\r\n"
					+ "<Doc>1</Doc>\r\n--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n" + noteType + "\r\n"
					+ "hi\r\n--XyZ--\r\n";
			HttpResponse<String> response = send("POST", "/items/upload", "multipart/form-data; boundary=XyZ", multipart);
			assertEquals(200, response.statusCode());
			assertEquals("hi", response.headers().firstValue("X-Note").orElse(null));
			assertTrue(response.body().endsWith("<Doc>1</Doc>"), response.body());
			assertEquals("d.xml", ((Message) process.arguments.getVariable("MSG")).getProperties().get("FILENAME"));
		}
	}

	@Test
	void deleteHeadOptionsAndMethodNotAllowed() throws Exception {
		// HEAD gives headers only; OPTIONS and the undeclared PUT both list the declared methods
		// in declaration order in Allow, and PUT also gets 405.
		assertEquals("7", send("DELETE", "/items/item/7", null, null).headers().firstValue("X-Id").orElse(null));
		HttpResponse<String> head = send("HEAD", "/items/item/8", null, null);
		assertEquals(200, head.statusCode());
		assertEquals("8", head.headers().firstValue("X-Id").orElse(null));
		HttpResponse<String> options = send("OPTIONS", "/items/item/7", null, null);
		assertEquals(200, options.statusCode());
		assertEquals("GET, PATCH, DELETE, HEAD", options.headers().firstValue("Allow").orElse(null));
		HttpResponse<String> put = send("PUT", "/items/item/7", "application/xml", "<Item/>");
		assertEquals(405, put.statusCode());
		assertEquals("GET, PATCH, DELETE, HEAD", put.headers().firstValue("Allow").orElse(null));
	}

	@Test
	void refusals() throws Exception {
		// Expected refusals: a missing required key gives 400, an empty XML body 400, a text/plain
		// body 415, an Accept of application/json 406, and XML that does not parse 500 with an
		// error page.
		assertEquals(400, send("GET", "/items/strict", null, null).statusCode());
		assertEquals(200, send("GET", "/items/strict?key=k", null, null).statusCode());
		assertEquals(400, send("POST", "/rest/Person/7", "text/xml", "").statusCode());
		assertEquals(415, send("POST", "/rest/Person/7", "text/plain", "7").statusCode());
		assertEquals(406, send("POST", "/rest/Person/7", "text/xml", "<Person/>", "Accept", "application/json").statusCode());
		HttpResponse<String> failed = send("POST", "/rest/Person/7", "text/xml", "<Person>");
		assertEquals(500, failed.statusCode());
		assertTrue(failed.body().contains("HTTP ERROR 500"), failed.body());
	}

	@Test
	void asynchronousMethodWithoutResponseAnswersAtOnce() throws Exception {
		// With no response declared the request gets 200 at once, and the process still received
		// the body as MSG.
		HttpResponse<String> response = send("POST", "/items/jobs", "application/xml", "<Job>1</Job>");
		assertEquals(200, response.statusCode());
		assertNotNull(process.arguments.getVariable("MSG"));
	}

	@Test
	void wadlNamesResourcesAndMethods() throws Exception {
		// ?wadl on the service base returns its description, naming each resource path and method.
		HttpResponse<String> response = send("GET", "/rest/?wadl", null, null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<resource path=\"/Person/{ident}\">"), response.body());
		assertTrue(response.body().contains("<method name=\"POST\">"), response.body());
	}
}
