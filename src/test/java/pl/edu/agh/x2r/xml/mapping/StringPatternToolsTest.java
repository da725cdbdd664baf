/*
 * Tests pattern creation and filling on their own. createPattern records each node reference of a
 * pattern in the shared container, and fillPattern, LiteralPattern and VariableSetter fill the
 * result from NodeData keyed by those numbers and from the variables map.
 */
package pl.edu.agh.x2r.xml.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.XMLSchema;

import pl.edu.agh.x2r.xml.NodeData;

public class StringPatternToolsTest {

    private final RelativeXPathExpressionsContainer container = new RelativeXPathExpressionsContainer();

    private final Map<String, String> variables = new HashMap<String, String>();

    @Test
    public void fillsEveryCombinationOfTheValues() {
        // ${a} gets number 1 and ${b#mwurlify} gets number 2, with its transformer kept under that
        // number. The second ${a} reuses 1, and ${$v} reads the variable v.
        String pattern = StringPatternTools.createPattern("${a}-${b#mwurlify}-${a}-${$v}", container);
        NodeData data = new NodeData();
        data.addData(1, "x");
        data.addData(1, "y");
        data.addData(2, "1");
        data.addData(2, "2");
        variables.put("v", "z");

        assertEquals("mwurlify", container.getTransformer(2));
        // Two values of a times two values of b give four strings. Both ${a} take the same value
        // in each string, and a varies slowest.
        assertArrayEquals(new String[] { "x-1-x-z", "x-2-x-z", "y-1-y-z", "y-2-y-z" },
                StringPatternTools.fillPattern(pattern, data, variables));
    }

    @Test
    public void givesNothingWhenAValueIsMissing() {
        String pattern = StringPatternTools.createPattern("${a} ${b}", container);
        NodeData data = new NodeData();
        data.addData(1, "x");

        // Reference 2 has no data and an unset variable gives nothing either, so both patterns
        // fill to null.
        assertNull(StringPatternTools.fillPattern(pattern, data, variables));
        assertNull(StringPatternTools.fillPattern(StringPatternTools.createPattern("${$unset}", container), data,
                variables));
    }

    @Test
    public void aLiteralHasTheLanguageOrDatatypeItIsGiven() {
        ValueFactory vFac = ValueFactoryImpl.getInstance();
        NodeData data = new NodeData(new String[] { "42" });

        assertArrayEquals(new Object[] { vFac.createLiteral("42", "en") },
                new LiteralPattern("${a}", container, "en", null).getValue(data, variables, vFac));
        assertArrayEquals(new Object[] { vFac.createLiteral("42", XMLSchema.INT) },
                new LiteralPattern("${a}", container, null, XMLSchema.INT).getValue(data, variables, vFac));
    }

    @Test
    public void aTrackedVariableKeepsItsValueUntilANodeSetsItAgain() {
        VariableSetter setter = new VariableSetter("site", "http://${host}", container);
        NodeData first = new NodeData(new String[] { "one.example.org" });
        NodeData withoutHost = new NodeData();
        NodeData second = new NodeData(new String[] { "two.example.org" });

        // withoutHost has no value for ${host}, so site keeps the value set from first.
        setter.setVariable(first, variables);
        setter.setVariable(withoutHost, variables);
        assertEquals("http://one.example.org", variables.get("site"));
        setter.setVariable(second, variables);
        assertEquals("http://two.example.org", variables.get("site"));
    }
}
