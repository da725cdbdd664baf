/*
 * Produces URIs from a mapping pattern: the constructor compiles the text once, numbering its
 * xpaths in the class map's query container, and each getValue fills it for one node, one URI per
 * filled combination.
 */
package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

import pl.edu.agh.x2r.xml.NodeData;

class URIPattern implements ValuePattern<URI> {

    private String pattern;

    URIPattern(String text, RelativeXPathExpressionsContainer container) {
        this.pattern = StringPatternTools.createPattern(text, container);
    }

    @Override
    public URI[] getValue(NodeData data, Map<String, String> variables, ValueFactory vFac) {
        String[] val = StringPatternTools.fillPattern(pattern, data, variables);
        // Null when any referenced query or variable has no value for this node, so no URI is
        // made.
        if (val == null) {
            return null;
        }
        URI[] result = new URI[val.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = vFac.createURI(val[i]);
        }
        return result;
    }

    public String getPattern() {
        return pattern;
    }
}
