/*
 * Dumps an LDAP directory into an RDF repository. It reads connection settings from the data
 * source configuration, then connects and binds to the server. Next it parses the Turtle mapping
 * text into a temporary in-memory repository and reads a Mapping from it. Finally it hands
 * everything to a TransformationEngine, which writes statements through a wrapper that reports to
 * the dump listener. Errors are never thrown to the caller; they are collected in the returned
 * DumpReport. The temporary mapping repository and the LDAP connection are released on every path.
 */
package pl.edu.agh.x2r.ldap;

import com.novell.ldap.LDAPConnection;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.sail.memory.MemoryStore;

import pl.edu.agh.x2r.DataSourceAdapter;
import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;
import pl.edu.agh.x2r.ldap.mapping.InvalidMappingException;
import pl.edu.agh.x2r.ldap.mapping.Mapping;
import pl.edu.agh.x2r.ldap.mapping.MappingReader;

public class LdapAdapter implements DataSourceAdapter {

    /**
     * Configuration keys read by dump. Only host and base are read without a presence check; port
     * falls back to the library default and password to null.
     */
    public static final String PASSWORD = "password";
    public static final String USER_DN = "userdn";

    public static final String SERVER_BASE_DN = "base";
    public static final String SERVER_HOST = "host";
    public static final String SERVER_PORT = "port";

    /**
     * Per-dump state; the mapping repository fields live only between createMappingRepository and
     * destroyMappingRepository within one dump call.
     */
    private TransformationEngine engine;
    private Repository mappingRepository;
    private RepositoryConnection mappingRepositoryConnection;
    private ValueFactory targetValueFactory;
    private DumpListener dumpListener;

    @Override
    public DumpReport dump(DataSourceConfiguration dataSourceConfiguration,
            String mappingString, RepositoryConnection target,
            URI targetContext) {
        DumpReport report = new DumpReport();
        
        String host = dataSourceConfiguration.get(SERVER_HOST);
        int port = dataSourceConfiguration.containsKey(SERVER_PORT) ? Integer.parseInt(dataSourceConfiguration.get(SERVER_PORT)) : LDAPConnection.DEFAULT_PORT;
        // Used only as the server URI handed to the engine; the connection itself is opened from
        // host and port directly.
        String serverUrl = "ldap://" + host + ":" + port;
        String user = dataSourceConfiguration.get(USER_DN);
        byte[] passBytes = null;
        try {
            // Without a password key, the bind below receives a null byte array.
            passBytes = dataSourceConfiguration.containsKey(PASSWORD) ? dataSourceConfiguration.get(PASSWORD).getBytes("UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            //This should never happen
        }

        LDAPConnection conn = new LDAPConnection();
        try {
            String baseDn = dataSourceConfiguration.get(SERVER_BASE_DN);

            /* Connect to server. */
            conn.connect( host, port);
            conn.bind( LDAPConnection.LDAP_V3, user, passBytes);
            
            // Must be set before createMapping, because the MappingReader builds its constant URIs
            // with the target repository's factory.
            targetValueFactory = target.getValueFactory();
            Mapping mapping = createMapping(mappingString);
            RepositoryConnectionWrapper connWrapper = new RepositoryConnectionWrapper(target, dumpListener, report);
            engine = new TransformationEngine(conn, baseDn, new java.net.URI(serverUrl), mapping, connWrapper, targetContext, report);
            
            // Any exception from here, including a TransformationException raised when the
            // engine's report holds errors, is caught below and added to the same report.
            engine.transform();
        } catch (Exception e) {
            report.addToErrorMessage(e);
        } finally {
            // Runs even when createMapping was never reached; the resulting failure on the unset
            // connection is swallowed inside destroyMappingRepository.
            destroyMappingRepository();
            try {
                conn.disconnect();
            } catch (Exception e) {
                //don't care
            }
        }     
        return report;
    }
    
    @Override
    public void setDumpListener(DumpListener listener) {
        dumpListener = listener;
    }
    
    /**
     * Loads the Turtle text into a fresh in-memory store, with relative IRIs resolved against
     * "uri:base". Any failure is rethrown unchecked and ends up in dump's report.
     */
    private void createMappingRepository(String mapping) {
        mappingRepository = new SailRepository(new MemoryStore());
        try {
            mappingRepository.initialize();
            mappingRepositoryConnection = mappingRepository.getConnection();
            mappingRepositoryConnection.add(new StringReader(mapping), "uri:base", RDFFormat.TURTLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The repository must be filled before readMapping queries it.
     */
    private Mapping createMapping(String mappingString)
            throws RepositoryException, InvalidMappingException {
        MappingReader reader = new MappingReader();
        
        createMappingRepository(mappingString);

        return reader.readMapping(mappingRepositoryConnection, null,
                targetValueFactory);
    }

    /**
     * Close the connection first, then shut down the repository; errors here are ignored so they
     * cannot mask the dump's result.
     */
    private void destroyMappingRepository() {
        try {
            mappingRepositoryConnection.close();
            mappingRepository.shutDown();
        } catch (Exception e) {
            //don't care
        }
    }

}
