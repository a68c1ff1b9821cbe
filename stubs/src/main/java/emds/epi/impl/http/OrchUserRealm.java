/* Stand-in for the Orchestra platform's user realm: only the user principal the REST module checks for (log-in is not rebuilt). */
package emds.epi.impl.http;

import java.security.Principal;

public class OrchUserRealm {

	/** a user logged in through Orchestra */
	public static class OrchestraUser implements Principal {
		private final String principal;

		public OrchestraUser(String principal) {
			this.principal = principal;
		}

		public String getPrincipal() {
			return principal;
		}

		@Override
		public String getName() {
			return principal;
		}
	}
}
