/*
 * Produces RDF URIs for an LDAP entry by filling its template with StringPatternTools and
 * converting each filled string through the value factory. It returns null when a referenced
 * attribute has no value.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPEntry;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

class URIPattern implements ValuePattern<URI> {
	private String pattern;

	URIPattern(String pattern) {
		this.pattern = pattern;
   }

	@Override
	public URI[] getValue(LDAPEntry entry, ValueFactory vFac) {
		String[] patterns = StringPatternTools.fillPattern(pattern, entry);
		if(patterns == null){
			return null;
		}
		URI[] uris = new URI[patterns.length];
		for(int i = 0; i < patterns.length; i++){
			uris[i] = vFac.createURI(patterns[i]);
		}
		return uris;
	}

	public String getPattern() {
		return pattern;
	}
}
