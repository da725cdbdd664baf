/*
 * Builds a Mapping from one repository context in several passes. First come the namespace
 * prefixes of every mapping resource, then an empty ClassMap for each class map resource, then the
 * delegate links, then the contents of each class map, and last the value maps, which attach
 * property patterns to their class maps. Every class map is created before any is filled, so
 * parent, delegate and value-map references resolve whatever order the statements come in. The
 * fields hold the arguments of the current readMapping call for the private helpers.
 */
package pl.edu.agh.x2r.xml.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.xml.XML2R;
import pl.edu.agh.x2r.xml.util.SesameUtil;

/**
 * Reads a mapping written in the {@link XML2R} vocabulary from a repository into a {@link Mapping}.
 */
public class MappingReader {

    /**
     * Set afresh at the start of each readMapping call; the helpers read these fields instead of
     * taking parameters.
     */
    private RepositoryConnection conn;
    private Resource context;
    private ValueFactory vFac;
    private Map<Resource, ClassMap> classMaps;

    public Mapping readMapping(RepositoryConnection conn, Resource context, ValueFactory vFac)
            throws RepositoryException, InvalidMappingException {
        this.conn = conn;
        this.context = context;
        this.vFac = vFac;
        // Insertion order is kept, so class maps are filled, and top-level ones added to the
        // mapping, in the order the repository returned their type statements.
        this.classMaps = new LinkedHashMap<Resource, ClassMap>();
        Mapping mapping = new Mapping();

        for (Statement m : conn.getStatements(null, RDF.TYPE, XML2R.MAPPING, false, context).asList()) {
            for (Statement ns : conn.getStatements(m.getSubject(), XML2R.XPATHNAMESPACEDEFINITION, null, false, context)
                    .asList()) {
                // The object is cast to Resource, so a namespace definition must be a node
                // carrying its own prefix and URI properties, not a literal.
                Resource definition = (Resource) ns.getObject();
                mapping.getNamespaceMap().put(
                        SesameUtil.getSingleStringValue(conn, definition, XML2R.NAMESPACEPREFIX, context),
                        SesameUtil.getSingleStringValue(conn, definition, XML2R.NAMESPACEURI, context));
            }
        }

        // Only resources typed as class maps are registered here; a parent, delegate source or
        // value map that points anywhere else fails later in getClassMap.
        for (Statement st : conn.getStatements(null, RDF.TYPE, XML2R.CLASSMAP, false, context).asList()) {
            classMaps.put(st.getSubject(), new ClassMap());
        }
        // delegates share the relative queries of the class map that they are delegated from, so they are joined
        // before any pattern is made
        for (Resource res : classMaps.keySet()) {
            joinDelegate(res);
        }
        // This loop must come after the delegate pass, because readClassMap decides whether a map
        // is top-level by getDelegatedFrom, which only joinDelegate sets.
        for (Map.Entry<Resource, ClassMap> entry : classMaps.entrySet()) {
            readClassMap(entry.getKey(), entry.getValue(), mapping);
        }

        // Value maps are read last, when every class map exists; the property becomes a URI
        // constant made with the target factory, and the pattern's xpaths join the owning class
        // map's relative queries.
        for (Statement st : conn.getStatements(null, RDF.TYPE, XML2R.VALUEMAP, false, context).asList()) {
            Resource valueMap = st.getSubject();
            ClassMap map = getClassMap(SesameUtil.getExactlyOneURIValue(conn, valueMap, XML2R.BELONGSTOCLASSMAP,
                    context));
            map.addPropertyPattern(map.createUriConstant(getURI(valueMap, XML2R.PROPERTY)),
                    map.createPlainLiteralPattern(SesameUtil.getSingleStringValue(conn, valueMap, XML2R.PATTERN,
                            context)));
        }
        return mapping;
    }

    /**
     * Returns at once for a map with no delegatedFrom or one already joined, so the outer loop and
     * the recursion join each delegate once. For a chain where C is delegated from B and B from A,
     * joining C first joins B to A, then links C to B.
     */
    private void joinDelegate(Resource res) throws RepositoryException, InvalidMappingException {
        ClassMap map = classMaps.get(res);
        URI from = SesameUtil.getSingleURIValue(conn, res, XML2R.DELEGATEDFROM, context);
        if (from == null || map.getDelegatedFrom() != null) {
            return;
        }
        ClassMap fromMap = getClassMap(from);
        // the class map it is delegated from may be a delegate too
        joinDelegate(from);
        map.setDelegatedFromClassMap(fromMap);
        // The element name is read only for delegates.
        map.setOnElementName(SesameUtil.getSingleStringValue(conn, res, XML2R.ONELEMENTNAME, context));
        fromMap.addDelegateClassmap(map);
    }

    /**
     * A relative node XPath wins over the absolute one when both are given. A map with a parent
     * becomes a dependent of that parent and is not added to the mapping itself; a map with
     * neither parent nor delegate source is top-level; a delegate is reached only through the map
     * it is delegated from.
     */
    private void readClassMap(Resource res, ClassMap map, Mapping mapping)
            throws RepositoryException, InvalidMappingException {
        String relativeNodeXPath = SesameUtil.getSingleStringValue(conn, res, XML2R.RELATIVENODEXPATH, context);
        map.setNodeXPath(relativeNodeXPath != null ? relativeNodeXPath
                : SesameUtil.getSingleStringValue(conn, res, XML2R.NODEXPATH, context));

        String uriPattern = SesameUtil.getSingleStringValue(conn, res, XML2R.URIPATTERN, context);
        if (uriPattern != null) {
            map.setResourcePattern(map.createUriPattern(uriPattern));
        }
        URI rdfClass = getURI(res, XML2R.CLASS);
        if (rdfClass != null) {
            // With a class given, the map also emits rdf:type with that class as a constant
            // object.
            map.addPropertyPattern(map.createUriConstant(RDF.TYPE), map.createUriConstant(rdfClass));
        }
        for (Statement st : conn.getStatements(res, XML2R.SETVARIABLE, null, false, context).asList()) {
            Resource setter = (Resource) st.getObject();
            // Setters share the map's query container, so an xpath used by a setter and by a
            // pattern gets one query number.
            map.addVariableSetter(new VariableSetter(
                    SesameUtil.getSingleStringValue(conn, setter, XML2R.VARIABLENAME, context),
                    SesameUtil.getSingleStringValue(conn, setter, XML2R.PATTERN, context),
                    map.getRelativeQueryContainer()));
        }

        URI parent = SesameUtil.getSingleURIValue(conn, res, XML2R.PARENTCLASSMAP, context);
        if (parent != null) {
            getClassMap(parent).addDependentResourceMap(map);
            // The parent property and the value pattern are read only for maps that have a parent.
            map.setFromParentProperty(getURI(res, XML2R.FROMPARENTPROPERTY));
            String pattern = SesameUtil.getSingleStringValue(conn, res, XML2R.PATTERN, context);
            if (pattern != null) {
                map.setValuePattern(map.createPlainLiteralPattern(pattern));
            }
        } else if (map.getDelegatedFrom() == null) {
            mapping.addClassMap(map);
        }
    }

    private ClassMap getClassMap(Resource res) throws InvalidMappingException {
        ClassMap map = classMaps.get(res);
        if (map == null) {
            throw new InvalidMappingException("Not a class map: " + res.stringValue());
        }
        return map;
    }

    /** @return the URI value of the property, made with the target value factory, or null */
    private URI getURI(Resource res, URI property) throws RepositoryException {
        URI uri = SesameUtil.getSingleURIValue(conn, res, property, context);
        // Rebuilt from its string so that the URI comes from the target value factory rather than
        // the repository's.
        return uri == null ? null : vFac.createURI(uri.stringValue());
    }
}
