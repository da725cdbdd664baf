package pl.edu.agh.x2r.xml.transformers;

import java.nio.charset.Charset;

/**
 * Gives a MediaWiki page title as it stands in the page's URL.
 */
public class MwUrlifyTransformer implements StringTransformer {

	/** characters, beside letters and digits, that a URI path holds as they are */
	private static final String PATH_CHARACTERS = "-._~!$&'()*+,;=:@/";

	@Override
	public String transform(String input) {
		String title = input.trim();
		if (title.length() > 0) {
			title = title.substring(0, 1).toUpperCase() + title.substring(1);
		}
		StringBuilder result = new StringBuilder();
		for (byte b : title.replace(' ', '_').getBytes(Charset.forName("UTF-8"))) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| PATH_CHARACTERS.indexOf(c) >= 0) {
				result.append(c);
			} else {
				result.append(String.format("%%%02X", (int) c));
			}
		}
		return result.toString();
	}

}
