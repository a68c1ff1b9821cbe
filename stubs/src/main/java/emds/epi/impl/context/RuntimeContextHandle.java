/* Stand-in for the Orchestra server's runtime context handle: nothing to commit or roll back here. */
package emds.epi.impl.context;

public class RuntimeContextHandle {
	private final RuntimeContext context;

	RuntimeContextHandle(RuntimeContext context) {
		this.context = context;
	}

	public void commit() {
	}

	public void rollback() {
	}

	/** ends the context on this thread */
	public void close() {
		if (RuntimeContext.current.get() == context)
			RuntimeContext.current.remove();
	}
}
