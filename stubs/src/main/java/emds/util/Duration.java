/* Stand-in for the Orchestra platform's Duration: only what the REST module calls. */
package emds.util;

public class Duration {
	private final long millis;

	public Duration(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	public int getMillisInt() {
		return (int) Math.min(millis, Integer.MAX_VALUE);
	}
}
