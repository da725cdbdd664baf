/*
 * Dumps an XML collection or document stored in a Sedna database into an RDF repository. dump
 * parses the Turtle mapping into a throwaway in-memory repository and reads it into a Mapping. It
 * then opens an XQJ connection, builds the document query prefix, and hands all of these to a
 * TransformationEngine that writes through an XmlAdapterConnectionWrapper. The mapping repository,
 * the source connection and the prefix live in instance fields between these steps. getExpression
 * must therefore run before transform, and two dumps on one instance would overwrite each other's
 * state.
 */
package pl.edu.agh.x2r.xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQStaticContext;

import net.cfoster.sedna.xqj.SednaXQDataSource;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.memory.MemoryStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.agh.x2r.DataSourceAdapter;
import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.xml.mapping.InvalidMappingException;
import pl.edu.agh.x2r.xml.mapping.Mapping;
import pl.edu.agh.x2r.xml.mapping.MappingReader;
import pl.edu.agh.x2r.xml.util.SesameUtil;

/**
 * Class that provides method for dumping the database.
 * <p>
 * Connects to a Sedna database, retrieves nodes from the specified collection or
 * document, transforms them according to given mapping and saves them to a
 * repository.
 * 
 */
public class XMLAdapter implements DataSourceAdapter {

    /**
     * Keys read from the DataSourceConfiguration by getExpression; collection is optional and,
     * when present, selects the collection form of the query prefix.
     */
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_COLLECTION = "collection";
    public static final String KEY_DBNAME = "dbname";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_HOST = "host";

    private static Logger logger = LoggerFactory.getLogger(XMLAdapter.class);

    /**
     * Per-dump in-memory repository holding the parsed mapping, with its connection and the random
     * named graph it is stored in; created in prepareMappingRepo and released in closeMappingRepo.
     */
    private Repository mappingRepo;
    private RepositoryConnection mappingRepoConn;
    private Resource mappingContext;

    /**
     * Assigned by getExpression; the prefix is passed to the engine, and the connection is kept so
     * that dump's finally block can close it.
     */
    private String fileQueryPrefix;
    private XQConnection sourceConnection;
    private DumpListener dumpListener; //listener used to notify observers about triples being added to the repository

    @Override
    public DumpReport dump(DataSourceConfiguration dataSource, String mapping, RepositoryConnection target,
            URI targetContext) {

        DumpReport rep = new DumpReport();
        XmlAdapterConnectionWrapper wrapper = null;

        // should we commit the repository after all operations?
        boolean commit = false;
        // Any exception from mapping parsing, connection setup or transformation lands in the
        // catch, is recorded in the report, and leaves commit false so the finally block rolls
        // back.
        try {
            prepareMappingRepo(mapping);
            // Values built while reading the mapping come from the target's ValueFactory, so they
            // can be written to the target directly.
            Mapping mappingObject = new MappingReader().readMapping(mappingRepoConn, mappingContext,
                    target.getValueFactory());
            // Opens the source connection and sets fileQueryPrefix as side effects; the transform
            // call below reads that field, so this must come first.
            XQExpression exp = getExpression(dataSource);

            TransformationEngine eng = new TransformationEngine();
            wrapper = new XmlAdapterConnectionWrapper(eng, target, dumpListener, targetContext, rep);

            eng.transform(exp, mappingObject, fileQueryPrefix, targetContext, rep, wrapper, false, null, dumpListener);

            // Errors the engine records in the report without throwing also prevent the commit.
            if (!rep.errorFound()) {
                commit = true;
            }
        } catch (Exception e) {
            rep.addToErrorMessage(e);
            return rep;
        } finally {
            // Runs on every path, including the early return in the catch, so the mapping
            // repository and the source connection are released even on failure; close failures
            // are only logged.
            closeMappingRepo();
            if (sourceConnection != null) {
                try {
                    sourceConnection.close();
                } catch (XQException e) {
                    logger.warn("Couldn't close connection", e);
                }
            }
            // commit only becomes true after wrapper was assigned, so wrapper is non-null here; if
            // setup failed before the wrapper existed, there is nothing to roll back.
            if (commit) {
                wrapper.commit();
            } else {
                if (wrapper != null) {
                    try {
                        wrapper.rollback();

                    } catch (RepositoryException e) {
                        rep.addToErrorMessage(e);
                    }
                }
            }
        }
        return rep;
    }

    @Override
    public void setDumpListener(DumpListener listener) {
        dumpListener = listener;
    }

    /**
     * @return an expression on a connection to the source database with binding mode set
     * @param dataSource
     * @throws XQException
     * @throws URISyntaxException
     */
    private XQExpression getExpression(DataSourceConfiguration dataSource) throws XQException, URISyntaxException {
        String host = dataSource.get(KEY_HOST);
        String username = dataSource.get(KEY_USERNAME);
        String password = dataSource.get(KEY_PASSWORD);
        String dbName = dataSource.get(KEY_DBNAME);
        String collection = dataSource.get(KEY_COLLECTION);
        String fileName = dataSource.get(KEY_FILENAME);

        XQDataSource ds = new SednaXQDataSource();
        ds.setProperty("serverName", host);
        ds.setProperty("databaseName", dbName);
        XQConnection conn = ds.getConnection(username, password);
        sourceConnection = conn;

        // XQJ hands out a copy of the static context, so the deferred binding mode only takes
        // effect once the copy is set back on the connection.
        XQStaticContext ctx = conn.getStaticContext();
        ctx.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
        conn.setStaticContext(ctx);

        // The returned expression has no query yet; only the path prefix is prepared here.
        XQExpression exp = conn.createExpression();
        // Example: collection c and filename a.xml give
        // collection('c')[compare(document-uri(.),'a.xml') = 0]/, which selects the one document
        // in the collection whose URI equals the filename; without a collection the prefix is
        // document('a.xml')/.
        if (collection != null) {
            fileQueryPrefix = "collection('" + escapeLiteral(collection) + "')[compare(document-uri(.),'"
                    + escapeLiteral(fileName) + "') = 0]/";
        } else {
            fileQueryPrefix = "document('" + escapeLiteral(fileName) + "')/";
        }

        return exp;
    }

    /**
     * Escapes apostrophes so the value can be placed inside a single-quoted XQuery string literal.
     */
    private static String escapeLiteral(String value) {
        // Doubling is the XQuery escape for an apostrophe inside a single-quoted literal, e.g.
        // it's becomes it''s; null is returned unchanged, and string concatenation then writes it
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Stores the mapping in a separate in-memory repository to be queried.
     * 
     * @param mapping
     * @throws InvalidMappingException
     */
    private void prepareMappingRepo(String mapping) throws InvalidMappingException {
        try {
            // A fresh store is created on each call; the random context URI keeps the mapping's
            // triples in their own named graph, which is what MappingReader is given to read from.
            mappingRepo = new SailRepository(new MemoryStore());
            mappingRepo.initialize();
            mappingRepoConn = mappingRepo.getConnection();
            mappingContext = SesameUtil.getRandomUri(mappingRepoConn.getValueFactory());
            // uri:mapping is the base URI for resolving relative IRIs in the Turtle text;
            // repository, parse and I/O failures all become InvalidMappingException.
            mappingRepoConn.add(new StringReader(mapping), "uri:mapping", RDFFormat.TURTLE, mappingContext);
        } catch (RepositoryException e) {
            throw new InvalidMappingException("Couldn't parse the mapping", e);
        } catch (RDFParseException e) {
            throw new InvalidMappingException("Couldn't parse the mapping", e);
        } catch (IOException e) {
            throw new InvalidMappingException("Couldn't parse the mapping", e);
        }
    }

    private void closeMappingRepo() {
        // The connection is null when prepareMappingRepo failed after creating the repository but
        // before getting a connection.
        if (mappingRepoConn != null) {
            try {
                mappingRepoConn.close();
            } catch (Exception e) {
                logger.warn("Couldn't close connection", e);
            }
        }
        try {
            mappingRepo.shutDown();
        } catch (Exception e) {
            logger.warn("Couldn't close mapping repository", e);
        }
    }

}
