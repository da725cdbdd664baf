/*
 * Defines the vocabulary of the LDAP-to-RDF mapping language as URI constants, each made by
 * appending a local name to one shared namespace. MappingReader matches these URIs against a
 * parsed Turtle mapping. It uses them to find resource maps, their triple patterns and the kind of
 * object each triple produces.
 */
package pl.edu.agh.x2r.ldap;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

public class Ldap2R {

  public static final String NAMESPACE =
    "http://fivo.cyf-kr.edu.pl/trac/wiki/X2R/ldap/mapping#";

  public static final URI RESOURCEMAP = new URIImpl(NAMESPACE + "Resource");
  public static final URI RESOURCEQUERY = new URIImpl(NAMESPACE + "query");

  public static final URI TRIPLE = new URIImpl (NAMESPACE + "Triple");
  public static final URI SUBJECT = new URIImpl (NAMESPACE + "subject");
  public static final URI PREDICATE = new URIImpl (NAMESPACE + "predicate");
  public static final URI OBJECT = new URIImpl (NAMESPACE + "object");

  public static final URI ATTRIBUTEVALUE = new URIImpl(NAMESPACE + "AttributeValue");
  public static final URI RESOURCECONSTANTVALUE = new URIImpl(NAMESPACE + "ResourceConstantValue");

  public static final URI ATTRIBUTENAME = new URIImpl(NAMESPACE + "attributeName");
  public static final URI VALUE = new URIImpl(NAMESPACE + "value");
  public static final URI DEFAULT = new URIImpl(NAMESPACE + "default");
  public static final URI URIPATTERN = new URIImpl(NAMESPACE + "uriPattern");
  public static final URI ATTRIBUTEENUMERATION = new URIImpl(NAMESPACE + "AttributeEnumeration");
  /**
   * Built from the same local name as ATTRIBUTEENUMERATION, so the two URIs are equal.
   * MappingReader compares object types against this constant.
   */
  public static final URI ATTRIBUTEENUMERATIONVALUE = new URIImpl(NAMESPACE + "AttributeEnumeration");

}
