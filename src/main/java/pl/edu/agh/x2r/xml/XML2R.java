/*
 * Constants for the vocabulary of an RDF mapping description, with every term built from the
 * shared namespace NS followed by a fixed local name. The terms cover mappings, namespace
 * definitions, class and value maps, node XPaths, URI patterns, property patterns, two-level
 * parent links, delegation by element name and variable tracking.
 */
package pl.edu.agh.x2r.xml;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

public class XML2R {

	/**
	 * Base of every term below; for example CLASSMAP is NS followed by "ClassMap".
	 */
	public static final String NS = "http://mapping.example/trac/wiki/X2R/xml/mapping#";
	
	public static final URI MAPPING = new URIImpl(NS+"Mapping");
	
	public static final URI XPATHNAMESPACEDEFINITION = new URIImpl(NS+"namespaceDefinition");
	public static final URI NAMESPACEPREFIX = new URIImpl(NS + "namespacePrefix");
	public static final URI NAMESPACEURI = new URIImpl(NS + "namespaceUri");
	public static final URI CLASSMAP = new URIImpl(NS + "ClassMap");
	
	public static final URI VALUEMAP = new URIImpl(NS + "ValueMap");
	
	public static final URI NODEXPATH = new URIImpl(NS + "nodeXPath");
	public static final URI CLASS = new URIImpl(NS + "class");

	public static final URI URIPATTERN = new URIImpl(NS + "uriPattern");
	public static final URI BELONGSTOMAPPING = new URIImpl(NS + "belongsToMapping");
	public static final URI BELONGSTOCLASSMAP = new URIImpl(NS + "belongsToClassMap");
	public static final URI PROPERTY = new URIImpl(NS + "property");
	public static final URI PATTERN = new URIImpl(NS + "pattern");
	
	//2-level mapping properties
	public static final URI PARENTCLASSMAP = new URIImpl(NS + "parentClassMap");
    public static final URI RELATIVENODEXPATH = new URIImpl(NS+ "relativeNodeXPath");
    public static final URI FROMPARENTPROPERTY = new URIImpl(NS + "fromParentProperty");
    
    //delegation mechanism
    public static final URI DELEGATEDFROM = new URIImpl(NS + "delegatedFrom");
    public static final URI ONELEMENTNAME = new URIImpl(NS + "onElementName");
	
    
    //track variables
    public static final URI SETVARIABLE = new URIImpl(NS + "setVariable");
    public static final URI VARIABLENAME = new URIImpl(NS + "variableName");
}
