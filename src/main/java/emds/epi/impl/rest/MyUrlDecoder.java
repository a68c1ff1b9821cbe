package emds.epi.impl.rest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** percent-decoding of the path and query of a request URI (UTF-8) */
public abstract class MyUrlDecoder {

	/** decode a query part: '+' is a space */
	public static String decode(String text) {
		return decode(text, true, false);
	}

	/** decode a path; an encoded slash (%2F) and percent sign (%25) stay encoded so that the path still splits on '/' */
	public static String decodeAllButSlash(String text) {
		return decode(text, false, true);
	}

	/** turn the encoded slashes and percent signs that decodeAllButSlash left into '/' and '%' */
	public static String decodeSlashes(String text) {
		// %2F is replaced before %25 so that "%252F" ends as "%2F"; in the other order it would
		// become "/".
		return text.replace("%2F", "/").replace("%2f", "/").replace("%25", "%");
	}

	private static String decode(String text, boolean plusIsSpace, boolean keepSlash) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A '%' that is not followed by two hex digits stays a literal character.
			int value = (ch == '%' && i + 2 < text.length()) ? hexValue(text, i) : -1;
			if (value >= 0 && !(keepSlash && (value == '/' || value == '%'))) {
				bytes.write(value);
				i += 2;
				continue;
			}
			// Escaped bytes are collected until a literal character, so a multi-byte sequence
			// decodes as one: "%C3%BC" gives "ü".
			if (bytes.size() > 0) {
				result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			result.append(plusIsSpace && ch == '+' ? ' ' : ch);
		}
		// Bytes still pending at the end; an incomplete UTF-8 sequence becomes the replacement
		// character.
		result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return result.toString();
	}

	private static int hexValue(String text, int pos) {
		int high = Character.digit(text.charAt(pos + 1), 16);
		int low = Character.digit(text.charAt(pos + 2), 16);
		return (high < 0 || low < 0) ? -1 : high * 16 + low;
	}
}
