/* Stand-in for the Orchestra platform's security context: the principal of the current thread. */
package emds.epi.decl.server.security;

public abstract class SecurityContext {
	private static final ThreadLocal<String> principal = new ThreadLocal<String>();

	public static void assignUserPrincipal(String userPrincipal) {
		principal.set(userPrincipal);
	}

	public static String getUserInfo() {
		return principal.get();
	}
}
