/* Stand-in for the Orchestra platform's HTML body writer: only what the REST module calls; collects a body and writes a whole page. */
package emds.epi.decl.http;

import java.io.IOException;
import java.io.Writer;

public class HTMLBodyWriter {
	private final StringBuilder body = new StringBuilder();
	private String title = "";

	/** raw html, not escaped */
	public void writeLine(String html) {
		body.append(html).append('\n');
	}

	/** a heading; the first one is also the page title */
	public void writeTitle(String text) {
		if (title.isEmpty() && text != null) {
			title = text;
		}
		body.append("<h2>").append(escape(text)).append("</h2>\n");
	}

	public void writeItem(String label, String value) {
		body.append("<p><b>").append(escape(label)).append(":</b> ").append(escape(value)).append("</p>\n");
	}

	/** starts a table with a caption; write its rows, then close it */
	public TableWriter detailTable(String caption) {
		body.append("<h3>").append(escape(caption)).append("</h3>\n<table>\n");
		return new TableWriter();
	}

	public void writeTo(Writer out) throws IOException {
		writeTo(out, null);
	}

	/** @param encoding put in a meta charset, unless null */
	void writeTo(Writer out, String encoding) throws IOException {
		out.write("<html>\n<head>\n");
		if (encoding != null) {
			out.write("<meta charset=\"" + escape(encoding) + "\"/>\n");
		}
		out.write("<title>" + escape(title) + "</title>\n</head>\n<body>\n");
		out.write(body.toString());
		out.write("</body>\n</html>\n");
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	/** rows of label and value, written into the body */
	public class TableWriter {
		private TableWriter() {
		}

		public void writeItem(String label, String value) {
			body.append("<tr><th align=\"left\">").append(escape(label)).append("</th><td>").append(escape(value)).append("</td></tr>\n");
		}

		public void close() {
			body.append("</table>\n");
		}
	}
}
