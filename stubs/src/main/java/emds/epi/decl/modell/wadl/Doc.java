/* Stand-in for the Orchestra platform's WADL model: the documentation of a method. */
package emds.epi.decl.modell.wadl;

public class Doc {
	private final String title;
	private final String content;

	public Doc(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public boolean hasTitle() {
		return title != null && !title.isEmpty();
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
