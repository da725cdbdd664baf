/*
 * A value pattern that always returns the same one-element array holding a fixed Value, ignoring
 * node data, variables and the factory.
 */
package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

import pl.edu.agh.x2r.xml.NodeData;

class ConstantValuePattern implements ValuePattern<Value> {

    private Value[] value;

    ConstantValuePattern(Value value) {
        this.value = new Value[] { value };
    }

    @Override
    public Value[] getValue(NodeData data, Map<String, String> variables, ValueFactory vFac) {
        return value;
    }

}
