/*
 * Turns a text pattern into RDF literals: the constructor compiles the text against the shared
 * relative-query container, and getValue fills it from node data and variables, making one literal
 * per filled string.
 */
package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

import pl.edu.agh.x2r.xml.NodeData;

class LiteralPattern implements ValuePattern<Literal> {

    private String pattern;

    private String lang;

    private URI datatype;

    /**
     * @param text pattern for the literal
     * @param container
     * @param lang language tag; must not be given together with a datatype
     * @param datatype datatype; must not be given together with a language tag
     */
    public LiteralPattern(String text, RelativeXPathExpressionsContainer container, String lang, URI datatype) {
        // Rejects a language tag and datatype given together, since a literal carries at most one;
        // the check runs before the pattern is compiled.
        if (lang != null && datatype != null) {
            throw new IllegalArgumentException("can't have both lang and datatype");
        }
        this.pattern = StringPatternTools.createPattern(text, container);
        this.lang = lang;
        this.datatype = datatype;
    }

    @Override
    public Literal[] getValue(NodeData data, Map<String, String> variables, ValueFactory vFac) {
        String[] val = StringPatternTools.fillPattern(pattern, data, variables);
        // A null or empty fill result gives null rather than an empty array.
        if (val != null && val.length > 0) {
            Literal[] result = new Literal[val.length];
            for (int i = 0; i < result.length; i++) {
                // The constructor allows at most one of lang and datatype, so only one of these
                // branches can apply; with neither, a plain literal is made.
                if (lang != null) {
                    result[i] = vFac.createLiteral(val[i], lang);
                } else if (datatype != null) {
                    result[i] = vFac.createLiteral(val[i], datatype);
                } else {
                    result[i] = vFac.createLiteral(val[i]);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public String getPattern() {
        return pattern;
    }

}
