/*
 * Builds a Mapping from an RDF mapping description stored in a repository connection. Each subject
 * typed as a resource map becomes a ResourceMap with a required query and an optional URI pattern.
 * Every Triple whose subject is that resource map adds one property pattern. The object's rdf:type
 * chooses the kind of pattern built: attribute value, constant resource, URI pattern or attribute
 * enumeration. An unknown type raises InvalidMappingException.
 */
package pl.edu.agh.x2r.ldap.mapping;

import java.util.HashMap;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;

import pl.edu.agh.x2r.ldap.Ldap2R;
import pl.edu.agh.x2r.ldap.util.SesameUtil;

public class MappingReader {

	/**
	 * Set at the start of each readMapping call and used by later steps to build constant URIs in
	 * the target repository's factory.
	 */
	private ValueFactory vFac;

	public Mapping readMapping(RepositoryConnection conn, Resource context, ValueFactory targetValueFactory) throws RepositoryException,
			InvalidMappingException {

		Mapping mapping = new Mapping();

		RepositoryResult<Statement> resourceMaps = null;

		vFac = targetValueFactory;

		try {
			resourceMaps = conn.getStatements(null, RDF.TYPE, Ldap2R.RESOURCEMAP, false, context);

			while (resourceMaps.hasNext()) {
				Statement resourceMapStm = resourceMaps.next();
				Resource resourceMap = resourceMapStm.getSubject();
				processResourceMap(conn, context, resourceMap, mapping);
			}

		} finally {
			// Closing the result releases the repository iteration even when processing a map
			// throws.
			if (resourceMaps != null) {
				resourceMaps.close();
			}
		}

		return mapping;
	}

	private void processResourceMap(RepositoryConnection conn, Resource context, Resource resourceMap, Mapping mapping) throws RepositoryException,
			InvalidMappingException {

		ResourceMap map = new ResourceMap();

		String resourceQuery = SesameUtil.getSingleStringValue(conn, resourceMap, Ldap2R.RESOURCEQUERY, context);
		// the query is obligatory
		checkNull(resourceQuery, "query is obligatory " + resourceMap.stringValue());
		map.setQuery(resourceQuery);

		// Optional; without it the map keeps no resource pattern.
		String uriPattern = SesameUtil.getSingleStringValue(conn, resourceMap, Ldap2R.URIPATTERN, context);
		if (uriPattern != null) {
			map.setResourcePattern(new URIPattern(uriPattern));
		}

		addPropertyPatterns(conn, context, resourceMap, map);

		mapping.addResource(map);
	}

	private void addPropertyPatterns(RepositoryConnection conn, Resource context, Resource resourceMap, ResourceMap map) throws RepositoryException,
			InvalidMappingException {

		RepositoryResult<Statement> propertyPatterns = null;

		try {
			// Each resource map scans every Triple in the context and keeps those whose subject
			// points back to this map; a Triple with no subject matches none.
			propertyPatterns = conn.getStatements(null, RDF.TYPE, Ldap2R.TRIPLE, false, context);

			while (propertyPatterns.hasNext()) {
				Statement propertyPatternStm = propertyPatterns.next();
				Resource propertyPattern = propertyPatternStm.getSubject();
				if (resourceMap.equals(SesameUtil.getSingleValue(conn, propertyPattern, Ldap2R.SUBJECT, context))) {
					processPropertyPattern(conn, context, propertyPattern, map);
				}
			}

		} finally {
			if (propertyPatterns != null) {
				propertyPatterns.close();
			}
		}
	}

	private void processPropertyPattern(RepositoryConnection conn, Resource context, Resource propertyPattern, ResourceMap map) throws RepositoryException,
			InvalidMappingException {

		URI predicate = SesameUtil.getSingleValue(conn, propertyPattern, Ldap2R.PREDICATE, context);

		Resource object = SesameUtil.getSingleValue(conn, propertyPattern, Ldap2R.OBJECT, context);

		URI objectType = SesameUtil.getSingleValue(conn, object, RDF.TYPE, context);

		// Each branch wraps the predicate as a constant URI pattern and pairs it with a pattern
		// built from the object's own properties.
		if (objectType.equals(Ldap2R.ATTRIBUTEVALUE)) {
			String attributeName = SesameUtil.getSingleStringValue(conn, object, Ldap2R.ATTRIBUTENAME, context);

			AttributeValuePattern ptrn = new AttributeValuePattern(attributeName);

			map.addPropertyPattern(map.createURIConstant(predicate), ptrn);
		} else if (objectType.equals(Ldap2R.RESOURCECONSTANTVALUE)) {
			String resource = SesameUtil.getSingleStringValue(conn, object, Ldap2R.VALUE, context);
			
			// The constant resource is stored as a string and turned into a URI with the target
			// factory.
			ConstantURIPattern ptrn = map.createURIConstant(vFac
					.createURI(resource));
			
			map.addPropertyPattern(map.createURIConstant(predicate), ptrn);
		} else if (objectType.equals(Ldap2R.URIPATTERN)) {

			String resource_pattern = SesameUtil.getSingleStringValue(conn, object, Ldap2R.VALUE, context);

			URIPattern ptrn = new URIPattern(resource_pattern);

			map.addPropertyPattern(map.createURIConstant(predicate), ptrn);

		} else if (objectType.equals(Ldap2R.ATTRIBUTEENUMERATIONVALUE)) {
			String attributeName = SesameUtil.getSingleStringValue(conn, object, Ldap2R.ATTRIBUTENAME, context);

			Map<String, String> attributeEnumerationMap = new HashMap<String, String>();

			String[] resources = SesameUtil.getStringValues(conn, object, Ldap2R.VALUE, context);

			// Each value must read "key::uri", e.g. "staff::ex:Staff" maps key staff to ex:Staff.
			// A value without "::" fails with an index exception, not InvalidMappingException.
			for (String s : resources) {
				attributeEnumerationMap.put(s.split("::")[0], s.split("::")[1]);
			}

			// Optional; when absent, unmatched values produce null slots.
			String defaultValue = SesameUtil.getSingleStringValue(conn, object, Ldap2R.DEFAULT, context);
			
			AttributeEnumerationPattern ptrn = new AttributeEnumerationPattern(attributeName, attributeEnumerationMap, defaultValue); 

			map.addPropertyPattern(map.createURIConstant(predicate), ptrn);

		} else {
			throw new InvalidMappingException("invalid object type" + objectType.stringValue());
		}
	}

	/**
	 * Turns a missing required value into InvalidMappingException carrying the given message.
	 */
	private void checkNull(String resourceQuery, String string) throws InvalidMappingException {
		if (resourceQuery == null) {
			throw new InvalidMappingException(string);
		}
	}
}
