package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import org.openrdf.model.ValueFactory;

import pl.edu.agh.x2r.xml.NodeData;

/**
 * Pattern giving the values of a statement's part for the data of a single node.
 */
public interface ValuePattern<T> {

    /**
     * @param data data of the node, the values of the relative queries
     * @param variables the tracked variables
     * @param vFac factory of the values
     * @return the values, or null if there are none
     */
    T[] getValue(NodeData data, Map<String, String> variables, ValueFactory vFac);
}
