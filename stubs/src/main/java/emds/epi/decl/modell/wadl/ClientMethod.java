/* Stand-in for the Orchestra platform's WADL model: a method of a REST service that a process calls. */
package emds.epi.decl.modell.wadl;

import java.util.List;

public class ClientMethod extends AbstractMethod {

	public ClientMethod(MethodName name, Doc doc, Request request, List<Response> responses) {
		super(name, doc, request, responses);
	}
}
