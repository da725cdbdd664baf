/*
 * Reads RDF statements through a Sesame repository connection, expecting at most one or exactly
 * one object for a subject and predicate, and creates random URIs. Each lookup opens a statement
 * iterator, checks how many results it yields, and closes it in a finally block through
 * closeResult. When a count or value kind is wrong, the unchecked SesameUtilException is thrown.
 */
package pl.edu.agh.x2r.xml.util;

import java.util.UUID;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SesameUtil {

	private static Logger log = LoggerFactory.getLogger(SesameUtil.class);

	public static Resource getRandomUri(ValueFactory vFac) {
		// Produces "uuid:" followed by a random 36-character UUID, so collisions are practically
		// impossible.
		return vFac.createURI("uuid:" + UUID.randomUUID().toString());
	}

	public static String getSingleStringValue(RepositoryConnection conn,
			Resource subj, URI pred, Resource... contexts)
			throws RepositoryException {
		RepositoryResult<Statement> res = null;
		try {
			// The null object matches any value, false excludes inferred statements, and an empty
			// contexts array covers all contexts.
			res = conn.getStatements(subj, pred, null, false, contexts);
			if (!res.hasNext()) {
				return null;
			}
			// stringValue works for any value kind, so a URI object yields its URI text.
			String result = res.next().getObject().stringValue();
			// A second result makes the value ambiguous; the finally block still closes the
			// iterator before the exception leaves.
			if (res.hasNext()) {
				throw new SesameUtilException("multiple values detected");
			}
			return result;
		} finally {
			closeResult(res);
		}
	}

	public static URI getSingleURIValue(RepositoryConnection conn,
			Resource subj, URI pred, Resource... contexts)
			throws RepositoryException {
		RepositoryResult<Statement> res = null;
		try {
			res = conn.getStatements(subj, pred, null, false, contexts);
			if (!res.hasNext()) {
				return null;
			}
			Value result = res.next().getObject();
			if (res.hasNext()) {
				throw new SesameUtilException("multiple values detected");
			}
			// Literals and blank nodes are rejected even when they are the only value.
			if (!(result instanceof URI)) {
				throw new SesameUtilException("the value is not an uri");
			}
			return (URI) result;
		} finally {
			closeResult(res);
		}
	}

	public static URI getExactlyOneURIValue(RepositoryConnection conn,
			Resource subj, URI pred, Resource... contexts)
			throws RepositoryException {
		URI u = getSingleURIValue(conn, subj, pred, contexts);
		// null here can only mean no statement was found, since the other failures already throw.
		if (u == null) {
			throw new SesameUtilException("no value detected");
		}
		return u;
	}

	/**
	 * Close failures are logged rather than thrown, so they cannot replace the returned value or
	 * an exception that is already propagating.
	 */
	private static void closeResult(RepositoryResult<Statement> res) {
		if (res != null) {
			try {
				res.close();
			} catch (Exception e) {
				log.warn("Couldn't close result", e);
			}
		}
	}

}
