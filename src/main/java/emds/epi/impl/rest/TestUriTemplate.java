/*
 * Prints the expansion of a URI template that mixes simple variables, one inside quotes, with two
 * exploded query expressions; a list given to an exploded expression yields one query pair per
 * element, so "given" appears twice.
 */
package emds.epi.impl.rest;

import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.UriTemplateBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TestUriTemplate {

	public static void main(String[] args) throws UnsupportedEncodingException {
		UriTemplateBuilder templateBuilder = UriTemplate.buildFromTemplate("http://example.com/{ident}/People('{name}'){?given*}{?family*}");
		UriTemplate template = templateBuilder.build();
		template = template.set("ident", "jdo");		
		template = template.set("name", "Jane Doe");
		List<String> vornamen = new ArrayList<String>();
		vornamen.add("Jane");
		vornamen.add("Mary");
		List<String> names = new ArrayList<String>();
		names.add("Doe");
		

		template = template.set("given",vornamen);
		template = template.set("family",names);
		String uri = template.expand();
		System.out.println(uri);
	}
}
