/*
 * Value pattern that ignores the LDAP entry and always returns a one-element array holding the
 * same URI.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPEntry;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

class ConstantURIPattern implements ValuePattern<URI> {

	private final URI value;

	ConstantURIPattern(URI value) {
		this.value = value;
	}

	@Override
	public URI[] getValue(LDAPEntry resource, ValueFactory vFac) {
		return new URI[] { value };
	}


}
