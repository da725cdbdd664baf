/*
 * Test helpers: a fresh in-memory Sesame connection, and a repository's statements turned into
 * sorted "subject predicate object" lines that compare with a set of expected lines regardless of
 * order.
 */
package pl.edu.agh.x2r;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

/** Test helper: an in-memory target repository and its statements as sorted "subject predicate object" lines. */
public class Statements {

    /**
     * Each call opens a new, empty repository, so tests don't share statements.
     */
    public static RepositoryConnection memoryConnection() throws RepositoryException {
        Repository repo = new SailRepository(new MemoryStore());
        repo.initialize();
        return repo.getConnection();
    }

    public static Set<String> in(RepositoryConnection conn, Resource... contexts) throws RepositoryException {
        Set<String> result = new TreeSet<String>();
        // With no contexts given, Sesame reads all contexts; inferred statements are left out.
        for (Statement st : conn.getStatements(null, null, null, false, contexts).asList()) {
            // Values use their toString forms, as the expected lines in the tests show: URIs bare,
            // literals quoted with a language tag or datatype appended.
            result.add(st.getSubject() + " " + st.getPredicate() + " " + st.getObject());
        }
        return result;
    }

    /**
     * A TreeSet drops duplicates and sorts, matching what in returns.
     */
    public static Set<String> of(String... statements) {
        return new TreeSet<String>(Arrays.asList(statements));
    }
}
