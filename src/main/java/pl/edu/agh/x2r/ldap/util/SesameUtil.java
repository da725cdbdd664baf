/*
 * Helpers for reading statement objects from a Sesame repository connection and for minting random
 * URIs. Each reader queries statements that match the subject and predicate with any object,
 * excludes inferred statements and is restricted to the given contexts. Each reader closes its
 * result in a finally block, whichever way it exits.
 */
package pl.edu.agh.x2r.ldap.util;

import java.util.ArrayList;
import java.util.List;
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
		// Builds a URI from the "uuid:" prefix and a random UUID, so each call mints a fresh
		// identifier.
		return vFac.createURI("uuid:" + UUID.randomUUID().toString());
	}

	public static String getSingleStringValue(RepositoryConnection conn,
			Resource sub, URI pred, Resource... contexts)
			throws RepositoryException {
		RepositoryResult<Statement> res = null;
		try {
			// When no contexts are passed, the Sesame API matches statements in every context.
			res = conn.getStatements(sub, pred, null, false, contexts);
			if (!res.hasNext()) {
				return null;
			}
			// Objects are reduced to their string form, so literals lose their datatype and
			// language, and URIs become plain text.
			String result = res.next().getObject().stringValue();
			if (res.hasNext()) {
				// Zero or one match is allowed: none gives null, and two or more throw.
				throw new RuntimeException("multiple values detected");
			}
			return result;
		} finally {
			closeResult(res);
		}
	}

	public static String[] getStringValues(RepositoryConnection conn,
			Resource sub, URI pred, Resource... contexts)
			throws RepositoryException {
		RepositoryResult<Statement> res = null;
		List<String> results = new ArrayList<String>();
		try {
			res = conn.getStatements(sub, pred, null, false, contexts);
			if (!res.hasNext()) {
				// Returns null, not an empty array, when nothing matches.
				return null;
			}
			while (res.hasNext()) {
				results.add(res.next().getObject().stringValue());
			}
			return results.toArray(new String[results.size()]);
		} finally {
			closeResult(res);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Value> T getSingleValue(RepositoryConnection conn,
			Resource sub, URI pred, Resource... contexts)
			throws RepositoryException {
		RepositoryResult<Statement> res = null;
		try {
			res = conn.getStatements(sub, pred, null, false, contexts);
			if (!res.hasNext()) {
				return null;
			}
			Value result = res.next().getObject();
			if (res.hasNext()) {
				throw new RuntimeException("multiple values detected");
			}
			// The cast is unchecked, so a mismatch with the caller's T shows up as a
			// ClassCastException where the caller uses the result.
			return (T) result;
		} finally {
			closeResult(res);
		}
	}

	private static void closeResult(RepositoryResult<Statement> res) {
		if (res != null) {
			try {
				res.close();
			} catch (Exception e) {
				// Close failures are only logged, so they never replace the method's return value
				// or an exception already being thrown.
				log.warn("Couldn't close result", e);
			}
		}
	}
}
