package pl.edu.agh.x2r.xml.transformers;

import java.net.URI;

public class DomainFromUrlTransformer implements StringTransformer {
	@Override
	public String transform(String input) {
		try {
			URI uri = new URI(input.trim());
			// Input without either part, such as "mailto:x", or input that fails to parse is
			// returned untrimmed.
			if (uri.getScheme() == null || uri.getRawAuthority() == null) {
				return input;
			}
			return uri.getScheme() + "://" + uri.getRawAuthority(); 
		} catch (Exception e) {
			return input;
		}
		
	}

}
