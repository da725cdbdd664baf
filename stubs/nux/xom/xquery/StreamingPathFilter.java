/*
 * Stand-in for Nux's StreamingPathFilter, which no package registry serves. It
 * is not Nux: its path is only the steps from the root separated by '/', each
 * a name, a prefix:name with the prefix taken from the map, or '*'.
 */
package nux.xom.xquery;

import java.util.Map;

import nu.xom.Element;
import nu.xom.NodeFactory;
import nu.xom.Nodes;

public class StreamingPathFilter {

    private final String[] localNames;

    /** namespace URI of each step, null for '*' */
    private final String[] namespaces;

    public StreamingPathFilter(String path, Map<String, String> prefixes) {
        String[] steps = path.replaceFirst("^/", "").split("/");
        localNames = new String[steps.length];
        namespaces = new String[steps.length];
        for (int i = 0; i < steps.length; i++) {
            int colon = steps[i].indexOf(':');
            localNames[i] = steps[i].substring(colon + 1);
            if (colon >= 0) {
                namespaces[i] = prefixes == null ? null : prefixes.get(steps[i].substring(0, colon));
                if (namespaces[i] == null) {
                    throw new IllegalArgumentException("No namespace for the prefix of " + steps[i]);
                }
            } else if (!"*".equals(steps[i])) {
                namespaces[i] = "";
            }
        }
    }

    /**
     * @param childFactory factory for the elements that the path doesn't select, or null for XOM's own
     * @param transform receives each element that the path selects, once it is finished
     * @return factory for XOM's Builder
     */
    public NodeFactory createNodeFactory(NodeFactory childFactory, final StreamingTransform transform) {
        final NodeFactory child = childFactory != null ? childFactory : new NodeFactory();
        return new NodeFactory() {

            /** depth of the element being built, the root's is 1 */
            private int depth = 0;

            /** number of the open elements, from the root, that match the path's first steps */
            private int matched = 0;

            @Override
            public Element startMakingElement(String name, String namespace) {
                depth++;
                int step = depth - 1;
                if (matched == step && step < localNames.length
                        && ("*".equals(localNames[step]) || localNames[step].equals(name.substring(name.indexOf(':') + 1)))
                        && (namespaces[step] == null || namespaces[step].equals(namespace))) {
                    matched = depth;
                }
                return child.startMakingElement(name, namespace);
            }

            @Override
            public Nodes finishMakingElement(Element element) {
                boolean selected = matched == depth && depth == localNames.length;
                if (matched == depth) {
                    matched--;
                }
                depth--;
                return selected ? transform.transform(element) : child.finishMakingElement(element);
            }
        };
    }
}
