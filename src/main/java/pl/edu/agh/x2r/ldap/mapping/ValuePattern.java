/*
 * Computes RDF values of type T from one LDAP entry; callers treat null as no values.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPEntry;

import org.openrdf.model.ValueFactory;

public interface ValuePattern<T> {
	public T[] getValue(LDAPEntry entry, ValueFactory vFac);
}
