/* Stand-in for the Orchestra platform's set of HTTP methods: only what the REST module calls. */
package emds.epi.decl.modell.wadl;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.stream.Collectors;

public class MethodSet {
	private final EnumSet<MethodName> methods = EnumSet.noneOf(MethodName.class);

	public MethodSet(MethodName[] methodNames) {
		methods.addAll(Arrays.asList(methodNames));
	}

	public void add(MethodName methodName) {
		methods.add(methodName);
	}

	/** the methods as the value of an Allow header, e.g. "GET, POST" */
	public String asNameList() {
		return methods.stream().map(MethodName::name).collect(Collectors.joining(", "));
	}
}
