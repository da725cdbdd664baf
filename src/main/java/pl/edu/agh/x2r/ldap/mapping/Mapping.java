/*
 * Holds the resource maps read from a mapping description and applies them, in insertion order, to
 * an LDAP connection. Each map writes its statements through the shared repository wrapper into
 * the target context. A debug dump prints the maps to standard output.
 */
package pl.edu.agh.x2r.ldap.mapping;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

import pl.edu.agh.x2r.RepositoryConnectionWrapper;

public class Mapping {
	private ArrayList<ResourceMap> resourceMaps = new ArrayList<ResourceMap>();
	
	public void addResource(ResourceMap resourceMap) {
		resourceMaps.add(resourceMap);
	}
	
	/**
	 * Callers get a read-only view; maps are added only through addResource.
	 */
	public List<ResourceMap> getResources() {
		return Collections.unmodifiableList(resourceMaps);
	}

	/**
	 * A throwaway in-memory repository exists only to obtain a ValueFactory for printing
	 * predicates. Predicates are evaluated with a null entry, which relies on them being constant
	 * patterns that ignore the entry. The resource pattern is cast to URIPattern whenever one is
	 * set.
	 */
	public void dump() {

		System.out.println("ResourceMaps: " + resourceMaps.size());
		ValueFactory vFac = null;
		try {
			Repository repo = new SailRepository(new MemoryStore());
			repo.initialize();
			RepositoryConnection conn = repo.getConnection();

			vFac = conn.getValueFactory();

			for (ResourceMap resourceMap : resourceMaps) {
				System.out.println("Query: " + resourceMap.getQuery() + " Patterns: " + resourceMap.getPropertyPatterns().size());
				System.out.println("URI: " + (resourceMap.getResourcePattern() != null ? ((URIPattern) resourceMap.getResourcePattern()).getPattern() : "default"));
				for (ResourceMap.PropertyPattern pattern : resourceMap.getPropertyPatterns()) {
					System.out.println("P: " + pattern.getPredicate().getValue(null, vFac)[0].stringValue() + " O: " + pattern.getObject());
				}
			}
			conn.close();
			repo.shutDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An LDAPException from one map stops the loop, leaving later maps unapplied.
	 */
	public void applyMapping(LDAPConnection conn, String basePath, java.net.URI ldapServerUrl, RepositoryConnectionWrapper connWrapper, URI targetContext) throws LDAPException {
		for (ResourceMap resourceMap : resourceMaps) {
			resourceMap.applyMapping(conn, basePath, ldapServerUrl, connWrapper, targetContext);
		}
	}
}
