/*
 * Turns LDAP entries into RDF statements. A ResourceMap holds an LDAP search filter, an optional
 * subject pattern and a list of predicate/object pattern pairs. applyMapping searches the whole
 * subtree under a base path with that filter. For each returned entry it picks a subject,
 * evaluates every pair against the entry and adds each predicate-object combination to the
 * repository in the target context. Without a subject pattern, the subject is a URI built from the
 * server URL and the entry's DN. The filter must be set before applyMapping runs, because it is
 * passed straight to the search.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.RepositoryConnectionWrapper;

public class ResourceMap {
	private String query;
	/**
	 * Pairs are applied in insertion order. getPropertyPatterns hands out this list directly, so a
	 * caller that modifies it changes later mappings.
	 */
	private ArrayList<PropertyPattern> propertyPatterns = new ArrayList<PropertyPattern>();

	/**
	 * When this is null, subjects come from getUri instead of from a pattern.
	 */
	private ValuePattern<? extends Resource> resourcePattern;

	public static class PropertyPattern {
		private final ValuePattern<URI> predicate;
		private final ValuePattern<? extends Value> object;

		public PropertyPattern(ValuePattern<URI> predicate,
				ValuePattern<? extends Value> object) {
			this.predicate = predicate;
			this.object = object;
		}

		public ValuePattern<URI> getPredicate() {
			return predicate;
		}

		public ValuePattern<? extends Value> getObject() {
			return object;
		}
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void addPropertyPattern(ValuePattern<URI> pred,
			ValuePattern<? extends Value> obj) {
		propertyPatterns.add(new PropertyPattern(pred, obj));
	}

	public List<PropertyPattern> getPropertyPatterns() {
		return propertyPatterns;
	}

	public ConstantValuePattern createValueConstant(Value val) {
		return new ConstantValuePattern(val);
	}

	public ConstantURIPattern createURIConstant(URI uri) {
		return new ConstantURIPattern(uri);
	}

	public void applyMapping(LDAPConnection conn, String basePath,
			java.net.URI ldapServerUrl, RepositoryConnectionWrapper connWrapper,
			URI targetContext) throws LDAPException {
		LDAPSearchConstraints cstrs = conn.getSearchConstraints();
		// Results are fetched from the server in batches of 10, and the result count is not capped
		// on the client side.
		cstrs.setBatchSize(10);
		cstrs.setMaxResults(Integer.MAX_VALUE);
		// Requests all user attributes ("*") with their values (typesOnly false), so every
		// attribute a pattern may reference is present on the entry.
		LDAPSearchResults searchResults = conn.search(basePath,
				LDAPConnection.SCOPE_SUB, query, new String[] { "*" }, false,
				cstrs);

		ValueFactory vFac = connWrapper.getValueFactory();

		while (searchResults.hasMore()) {
			LDAPEntry result = null;
			try {
				// Referral entries are skipped rather than followed.
				result = searchResults.next();
			} catch (LDAPReferralException e) {
				// supress
				continue;
			}
			// This is null when the subject pattern yields nothing. Each pair is still evaluated,
			// but the entry then contributes no statements.
			Resource resource = getResource(ldapServerUrl, result, vFac);
			for (PropertyPattern propertyPattern : propertyPatterns) {
				try {
					URI[] predicates = propertyPattern.getPredicate().getValue(
							result, vFac);
					Value[] values = propertyPattern.getObject().getValue(
							result, vFac);
					if (resource == null || predicates == null || values == null) {
						continue;
					}
					// Each predicate is paired with each value, so 2 predicates and 3 values add 6
					// statements.
					if (predicates.length > 0 && values.length > 0) {
						for (int i = 0; i < predicates.length; i++) {
							for (int j = 0; j < values.length; j++) {
								// a value that the attribute's regex doesn't match gives none
								if (values[j] != null) {
									connWrapper.add(resource, predicates[i],
											values[j], targetContext);
								}
							}
						}
					}
				} catch (RepositoryException e) {
					// A repository failure ends the whole run rather than skipping only the
					// failing statement.
					throw new LdapAddStatementException(e);
				}
			}
		}
	}

	private Resource getResource(java.net.URI ldapServerUrl, LDAPEntry result,
			ValueFactory vFac) {
		if (resourcePattern == null) {
			return getUri(ldapServerUrl, result, vFac);
		} else {
			Resource[] resources = resourcePattern.getValue(result, vFac);
			// the pattern yields nothing when the entry lacks its attributes
			if (resources == null || resources.length == 0) {
				return null;
			}
			// When the pattern yields several subjects, only the first is used.
			return resources[0];
		}
	}

	public URI getUri(java.net.URI ldapServerUrl, LDAPEntry result, ValueFactory vFac) {
		try {
			return vFac.createURI(new java.net.URI(ldapServerUrl.getScheme(),
					ldapServerUrl.getSchemeSpecificPart() + "/" + result.getDN(),
					null).toString());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public ValuePattern<? extends Resource> getResourcePattern() {
		return resourcePattern;
	}

	public void setResourcePattern(ValuePattern<? extends Resource> resourcePattern) {
		this.resourcePattern = resourcePattern;
	}
}
