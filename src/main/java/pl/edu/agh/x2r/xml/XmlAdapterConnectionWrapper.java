/*
 * Receives output from a TransformationEngine during a dump. add with a subject, predicate and
 * object writes a triple straight to the target connection. add with a ClassMap instead queues a
 * SingleResourceInformation. handleQueueObject, the override for queued items, unpacks one and
 * passes it back to the engine with this wrapper as the sink, so processing an item can queue
 * further work.
 */
package pl.edu.agh.x2r.xml;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;
import pl.edu.agh.x2r.xml.mapping.ClassMap;

/**
 * Only rewritten to hold mapping information for the queue population.
 * 
 */
public class XmlAdapterConnectionWrapper extends RepositoryConnectionWrapper {

    private final TransformationEngine transformationEngine;

    public XmlAdapterConnectionWrapper(TransformationEngine transformationEngine, RepositoryConnection connection,
            DumpListener dumpListener, Resource targetContext, DumpReport report) {
        super(connection, dumpListener, report);
        this.transformationEngine = transformationEngine;
    }

    @Override
    public void add(Resource subject, URI predicate, Value object, Resource context) throws RepositoryException {
        // Counts each statement and reports the running total together with the number of items
        // still queued.
        targetConnection.add(subject, predicate, object, context);
        counter++;
        if (dumpListener != null) {
            dumpListener.triplesAdded(counter, statementQueue.size());
        }
    }

    public void add(ClassMap map, NodeData data, Resource parentResource) throws RepositoryException {
        addToQueue(new TransformationEngine.SingleResourceInformation(map, data, parentResource));
    }

    @Override
    public void handleQueueObject(Object obj) throws RepositoryException {
        // The cast holds for items queued by this class, since the ClassMap add is its only place
        // that queues anything.
        TransformationEngine.SingleResourceInformation pair = (TransformationEngine.SingleResourceInformation) obj;
        ClassMap map = pair.getMap();
        NodeData data = pair.getData();
        Resource parentRes = pair.getParentResource();

        transformationEngine.processResourceTakenFromTheQueue(map, data, this, transformationEngine.targetContext,
                vFac, parentRes);
    }

}
