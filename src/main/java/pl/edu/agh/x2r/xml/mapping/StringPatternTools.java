package pl.edu.agh.x2r.xml.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.edu.agh.x2r.util.MultipleIntSequence;
import pl.edu.agh.x2r.xml.NodeData;

public class StringPatternTools {

    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * @param text pattern as written in the mapping: <tt>${xpath}</tt>, <tt>${xpath#transformer}</tt> or
     *            <tt>${$variable}</tt> stand for values
     * @param container relative queries of the class map; every xpath of the text is added there
     * @return the pattern with each xpath replaced by the number of its query, e.g. <tt>${1}</tt>
     */
    public static String createPattern(String text, RelativeXPathExpressionsContainer container) {
        StringBuffer result = new StringBuffer();
        Matcher m = EXPRESSION.matcher(text);
        while (m.find()) {
            String expression = m.group(1);
            if (!expression.startsWith("$")) {
                int hash = expression.lastIndexOf('#');
                expression = String.valueOf(hash == -1 ? container.addQuery(expression, null)
                        : container.addQuery(expression.substring(0, hash), expression.substring(hash + 1)));
            }
            m.appendReplacement(result, Matcher.quoteReplacement("${" + expression + "}"));
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * @param pattern Pattern made by {@link #createPattern(String, RelativeXPathExpressionsContainer)}
     * @param data Data used to fill the pattern
     * @param variables tracked variables
     * @return The pattern filled with every combination of the values it references, or null if any of them has no
     *         value.
     */
    public static String[] fillPattern(String pattern, NodeData data, Map<String, String> variables) {
        Set<String> used = new LinkedHashSet<String>();
        Matcher m = EXPRESSION.matcher(pattern);
        while (m.find()) {
            used.add(m.group(1));
        }
        List<String> expressions = new ArrayList<String>(used);
        List<List<String>> values = new ArrayList<List<String>>();
        int[] sizes = new int[expressions.size()];
        int totalResultSize = 1;
        for (int i = 0; i < sizes.length; i++) {
            List<String> expressionValues = getValues(expressions.get(i), data, variables);
            if (expressionValues == null || expressionValues.isEmpty()) {
                return null;
            }
            values.add(expressionValues);
            sizes[i] = expressionValues.size();
            totalResultSize *= sizes[i];
        }
        MultipleIntSequence seq = new MultipleIntSequence(sizes);
        String[] result = new String[totalResultSize];
        int[] currentIndexes;
        int totalResultIndex = 0;
        while ((currentIndexes = seq.next()) != null) {
            StringBuffer filled = new StringBuffer();
            m = EXPRESSION.matcher(pattern);
            while (m.find()) {
                int i = expressions.indexOf(m.group(1));
                m.appendReplacement(filled, Matcher.quoteReplacement(values.get(i).get(currentIndexes[i] - 1)));
            }
            m.appendTail(filled);
            result[totalResultIndex++] = filled.toString();
        }
        return result;
    }

    private static List<String> getValues(String expression, NodeData data, Map<String, String> variables) {
        if (expression.startsWith("$")) {
            String value = variables.get(expression.substring(1));
            return value == null ? null : Collections.singletonList(value);
        }
        return data.getData(Integer.parseInt(expression));
    }
}
