package pl.edu.agh.x2r.xml.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Class represents mapping of resources. It contains patterns and XPath expressions describing how resource should
 * be created and related to other resources.
 */

public class ClassMap {
    public static final String PARENT_URI_EXPRESSION = "parentUri";

    public static class PropertyPattern {

        private ValuePattern<URI> predicate;
        private ValuePattern<? extends Value> object;

        public PropertyPattern(ValuePattern<URI> predicate, ValuePattern<? extends Value> object) {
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

    private RelativeXPathExpressionsContainer container = new RelativeXPathExpressionsContainer();

    private String nodeQuery;

    /**Pattern for the URI of the resource.*/
    private ValuePattern<? extends Resource> resourcePattern;

    public void setNodeXPath(String nodeXPath) {
        this.nodeQuery = nodeXPath;
    }

    public void setResourcePattern(ValuePattern<? extends Resource> pattern) {
        this.resourcePattern = pattern;
    }

    /**
     * @param fileQueryPrefix prefix selecting the source document
     * @param parentXPath absolute xpath of the parent node, or null if this resource is not dependent upon any parent
     * @return XQuery query to be run in the data source
     */
    public String getFullXQuery(String fileQueryPrefix, String parentXPath) {
        if (parentXPath == null) {
            return getAbsoluteXQuery(fileQueryPrefix);
        }
        return getDependentXQuery(fileQueryPrefix, parentXPath);
    }

    /**
     * @param parentUri
     * @return {@link String} with a limited version of the XQuery query for the mapping, iterating over the root
     * element. Relative queries equal to {@value #PARENT_URI_EXPRESSION} are replaced with the given parent URI.
     */
    public String getLimitedXQuery(String parentUri) {
        StringBuilder builder = new StringBuilder();
        builder.append("");

        builder.append("for $x at $pos in /* \n");

        builder.append("return <resource> ");

        appendSubQueries(builder, parentUri);

        builder.append("<p>{$pos}</p> ");
        builder.append("<e>{fn:local-name($x)}</e> ");
        builder.append("<ns>{fn:namespace-uri($x)}</ns> ");

        builder.append("</resource>");

        return builder.toString();
    }

    private String getAbsoluteXQuery(String fileQueryPrefix) {
        StringBuilder builder = new StringBuilder();
        builder.append("");

        builder.append("for $x at $pos in " + fileQueryPrefix + nodeQuery + " \n");

        builder.append("return <resource> ");

        appendSubQueries(builder, null);

        builder.append("<p>{$pos}</p> ");
        builder.append("<e>{fn:local-name($x)}</e> ");
        builder.append("<ns>{fn:namespace-uri($x)}</ns> ");

        builder.append("</resource>");

        return builder.toString();
    }

    /**
     * @param builder
     * @param parentUri if not null, the {@value #PARENT_URI_EXPRESSION} in the relative query will be replaced with static value
     */
    private void appendSubQueries(StringBuilder builder, String parentUri) {
        for (int i = 1; i <= container.getQueriesCount(); i++) {
            String query = container.getQuery(i);
            if (parentUri != null && PARENT_URI_EXPRESSION.equals(query)) {
                builder.append("<d" + i + ">" + "<s>" + parentUri + "</s>" + "</d" + i + ">\n");
            } else {
                builder.append("<d" + i + ">" + "{for $d" + i + " in $x/" + container.getQuery(i) + " "
                        + "return <s>{$d" + i + "}</s>}" + "</d" + i + ">\n");
            }
        }
    }

    private String getDependentXQuery(String fileQueryPrefix, String parentXPath) {
        StringBuilder builder = new StringBuilder();
        builder.append("");

        builder.append("for $x at $pos in " + fileQueryPrefix + parentXPath + "/" + nodeQuery + " \n");

        builder.append("return <resource> ");

        appendSubQueries(builder, null);

        builder.append("<p>{$pos}</p> ");
        builder.append("<e>{fn:local-name($x)}</e> ");
        builder.append("<ns>{fn:namespace-uri($x)}</ns> ");

        builder.append("</resource>");

        return builder.toString();
    }

    /**Creates new URI pattern using a relative query container provided by this instance of the {@link ClassMap} class.
     * @param uriText Pattern for the URI
     * @return
     */
    public ValuePattern<URI> createUriPattern(String uriText) {
        return new URIPattern(uriText, container);
    }

    public ValuePattern<Literal> createPlainLiteralPattern(String literalText) {
        return new LiteralPattern(literalText, container, null, null);
    }

    public ValuePattern<Value> createConstant(Value val) {
        return new ConstantValuePattern(val);
    }

    public ValuePattern<URI> createUriConstant(URI type) {
        return new URIConstantValuePattern(type);
    }

    /**
     * Gets a relative XPath for the relative query number {@code index} .
     * The index starts from 1!
     */
    public String getRelativeQuery(int index) {
        return container.getQuery(index);
    }

    /** Gets the number of relative queries in this class.
     *
     *
     * @return number of relative queries.
     */
    public int getRelativeQueryCount() {
        return container.getQueriesCount();
    }

    private List<PropertyPattern> propertyPatterns = new ArrayList<PropertyPattern>();

    public void addPropertyPattern(ValuePattern<URI> pred, ValuePattern<? extends Value> obj) {
        propertyPatterns.add(new PropertyPattern(pred, obj));
    }

    public PropertyPattern getPropertyPattern(int index) {
        return propertyPatterns.get(index);
    }

    public int getPropertyPatternCount() {
        return propertyPatterns.size();
    }

    private List<ClassMap> dependentResourceMaps = new ArrayList<ClassMap>();

    public int getDependentClassMapCount() {
        return dependentResourceMaps.size();
    }

    public ClassMap getDependentClassMap(int index) {
        return dependentResourceMaps.get(index);
    }

    public void addDependentResourceMap(ClassMap child) {
        this.dependentResourceMaps.add(child);
    }

    private URI fromParentProperty;

    public void setFromParentProperty(URI uri) {
        this.fromParentProperty = uri;
    }

    public URI getFromParentProperty() {
        return fromParentProperty;
    }

    public ValuePattern<? extends Resource> getResourcePattern() {
        return resourcePattern;
    }

    public String getNodeQuery() {
        return nodeQuery;
    }

    public RelativeXPathExpressionsContainer getRelativeQueryContainer() {
        return container;
    }

    private List<ClassMap> delegateClassMaps = new ArrayList<ClassMap>();

    private ClassMap delegatedFromClassMap;

    private String onElementName;

    public List<ClassMap> getDelegateClassMaps() {
        return Collections.unmodifiableList(delegateClassMaps);
    }

    public void addDelegateClassmap(ClassMap delegateClassMap) {
        delegateClassMaps.add(delegateClassMap);
    }

    public ClassMap getDelegatedFrom() {
        return delegatedFromClassMap;
    }

    public String getOnElementName() {
        return onElementName;
    }

    public void setDelegatedFromClassMap(ClassMap delegatedFromClassmap) {
        this.delegatedFromClassMap = delegatedFromClassmap;
        this.container = delegatedFromClassMap.getRelativeQueryContainer();
    }

    public void setOnElementName(String onElementName) {
        this.onElementName = onElementName;
    }

    private List<VariableSetter> variableSetters = new ArrayList<VariableSetter>();

    public List<VariableSetter> getVariableSetters() {
        return variableSetters;
    }

    public void addVariableSetter(VariableSetter setter) {
        this.variableSetters.add(setter);

    }

    /** Pattern for the value
     * **/
    private ValuePattern<Literal> valuePattern;

    public ValuePattern<Literal> getValuePattern() {
        return valuePattern;
    }

    public void setValuePattern(ValuePattern<Literal> pattern) {
        this.valuePattern = pattern;
    }
}
