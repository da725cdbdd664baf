/*
 * Value pattern that ignores the LDAP entry and always returns a one-element array holding the
 * same RDF value.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPEntry;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

class ConstantValuePattern implements ValuePattern<Value> {

	private final Value value;

	ConstantValuePattern(Value value) {
		this.value = value;
	}

	@Override
	public Value[] getValue(LDAPEntry resource, ValueFactory vFac) {
		return new Value[] { value };
	}


}
