/*
 * Stand-in for Nux's StreamingTransform, which no package registry serves.
 */
package nux.xom.xquery;

import nu.xom.Element;
import nu.xom.Nodes;

/**
 * Called by the node factory of a {@link StreamingPathFilter} for each element that its path selects.
 */
public interface StreamingTransform {

    /**
     * @param element the finished element
     * @return the nodes that take the element's place in the document being built
     */
    Nodes transform(Element element);
}
