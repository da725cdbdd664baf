/*
 * Feeds Jena statements into the queued repository writer. add queues each Jena Statement
 * unchanged, and the adding thread converts it in getStatement, placing every statement in the one
 * target context given at construction. Named resources become URIs, blank nodes become blank
 * nodes that keep the Jena blank node id, and literals are typed, language-tagged or plain.
 */
package pl.edu.agh.x2r.db;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;

public class Jena2SesameConvertingConnectionWrapper extends RepositoryConnectionWrapper{

    private Resource targetContext;

    public Jena2SesameConvertingConnectionWrapper(RepositoryConnection connection, DumpListener dumpListener, Resource targetContext, DumpReport report) {
	super(connection, dumpListener, report);
	this.targetContext = targetContext;
    }

    /**
     * Blocks while the queue is full and throws RepositoryException once the adding thread has
     * failed.
     */
    public void add(Statement st) throws RepositoryException {
	addToQueue(st);
    }

    @Override
    public org.openrdf.model.Statement getStatement(Object obj) {
	// Any other queued object type causes a ClassCastException here, which the adding thread
	// records in the report.
	Statement jenaStatement = (Statement) obj;
	return new ContextStatementImpl(toSesameResource(jenaStatement.getSubject(), vFac),
                toSesameUri(jenaStatement.getPredicate(), vFac), toSesameValue(jenaStatement.getObject(), vFac),
                targetContext);
    }

    private Value toSesameValue(RDFNode node, ValueFactory vFac) {
        if (node.isResource()) {
            return toSesameResource(node.as(com.hp.hpl.jena.rdf.model.Resource.class), vFac);
        } else {
            Literal lit = node.as(Literal.class);
            String datatype = lit.getDatatypeURI();
            String lan = lit.getLanguage();
            // A datatype takes precedence over a language tag, and an empty language tag counts as
            // none. For example, "5" with an integer datatype becomes a typed literal, "chat" with
            // tag fr becomes a language literal, and "x" alone becomes a plain literal.
            if (datatype != null)
                return vFac.createLiteral(lit.getLexicalForm(), vFac.createURI(datatype));
            else if (lan != null && lan.length() > 0)
                return vFac.createLiteral(lit.getLexicalForm(), lan);
            else
                return vFac.createLiteral(lit.getLexicalForm());
        }
    }

    private URI toSesameUri(Property prop, ValueFactory vFac) {
        // A null property gives a null URI.
        if (prop == null)
            return null;
        return vFac.createURI(prop.getURI());
    }

    private Resource toSesameResource(com.hp.hpl.jena.rdf.model.Resource subj, ValueFactory vFac) {
        // A null resource gives a null result.
        if (subj == null)
            return null;
        if (subj.isAnon())
            return vFac.createBNode(subj.asNode().getBlankNodeId().toString());
        return vFac.createURI(subj.getURI());

    }
}
