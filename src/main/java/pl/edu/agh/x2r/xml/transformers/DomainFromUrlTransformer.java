package pl.edu.agh.x2r.xml.transformers;

import java.net.URI;

public class DomainFromUrlTransformer implements StringTransformer {
	@Override
	public String transform(String input) {
		try {
			URI uri = new URI(input.trim());
			return uri.getScheme() + "://" + uri.getRawAuthority(); 
		} catch (Exception e) {
			return input;
		}
		
	}

}
