/*
 * Gives one fixed URI for every node, ignoring the data, variables and factory; each call returns
 * the same one-element array.
 */
package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

import pl.edu.agh.x2r.xml.NodeData;

class URIConstantValuePattern implements ValuePattern<URI> {

    private URI[] value;

    URIConstantValuePattern(URI value) {
        this.value = new URI[] { value };
    }

    @Override
    public URI[] getValue(NodeData data, Map<String, String> variables, ValueFactory vFac) {
        return value;
    }

}
