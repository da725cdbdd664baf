package pl.edu.agh.x2r.xml.mapping;

import java.util.Map;

import pl.edu.agh.x2r.xml.NodeData;

/**
 * Sets a tracked variable from the data of each node of its class map. The variable keeps its value for the nodes
 * that follow, until a node sets it again.
 */
public class VariableSetter {

    private String name;

    private String pattern;

    /**
     * @param name name of the variable, referenced in patterns as <tt>${$name}</tt>
     * @param text pattern giving the value
     * @param container relative queries of the class map
     */
    public VariableSetter(String name, String text, RelativeXPathExpressionsContainer container) {
        this.name = name;
        this.pattern = StringPatternTools.createPattern(text, container);
    }

    public void setVariable(NodeData data, Map<String, String> variables) {
        String[] values = StringPatternTools.fillPattern(pattern, data, variables);
        if (values != null) {
            variables.put(name, values[0]);
        }
    }
}
