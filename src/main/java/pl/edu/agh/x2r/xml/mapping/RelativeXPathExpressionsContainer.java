package pl.edu.agh.x2r.xml.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Relative XPath queries of a class map, numbered from 1. The values of each query may be passed through a
 * transformer, given by its id.
 */
public class RelativeXPathExpressionsContainer {

    private List<String> queries = new ArrayList<String>();

    private List<String> transformers = new ArrayList<String>();

    /**
     * @param query relative XPath
     * @param transformer id of the transformer, or null
     * @return number of the query; the same query with the same transformer is held only once
     */
    public int addQuery(String query, String transformer) {
        for (int i = 0; i < queries.size(); i++) {
            if (queries.get(i).equals(query)
                    && (transformer == null ? transformers.get(i) == null : transformer.equals(transformers.get(i)))) {
                return i + 1;
            }
        }
        queries.add(query);
        transformers.add(transformer);
        return queries.size();
    }

    /** The index starts from 1! */
    public String getQuery(int index) {
        return queries.get(index - 1);
    }

    public int getQueriesCount() {
        return queries.size();
    }

    /** @return id of the transformer of query {@code index}, or null when there is none */
    public String getTransformer(int index) {
        return transformers.get(index - 1);
    }
}
