/* Stand-in for the Orchestra server's runtime context: the thread's context; transactions are not rebuilt. */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;

public class RuntimeContext {
	static final ThreadLocal<RuntimeContext> current = new ThreadLocal<RuntimeContext>();
	private static final int DEFAULT_PRIORITY = 5;

	public static RuntimeContextHandle createContext(boolean transacted) {
		return createContext(transacted, QualityOfService.VOLATILE);
	}

	public static RuntimeContextHandle createContext(boolean transacted, QualityOfService qualityOfService) {
		RuntimeContext context = new RuntimeContext();
		current.set(context);
		return new RuntimeContextHandle(context);
	}

	public static RuntimeContext obtainContext() {
		return current.get();
	}

	public int getPriority() {
		return DEFAULT_PRIORITY;
	}
}
