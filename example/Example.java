/*
 * Command-line run of the streaming XML adapter: it reads a mapping file and an XML file, dumps
 * the XML through the mapping into a fresh in-memory Sesame repository, and prints every statement
 * to standard output as N-Triples.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.sail.memory.MemoryStore;

import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.xml.streaming.StreamingXMLAdapter;

/**
 * Streams a MediaWiki-style export through StreamingXMLAdapter into an in-memory Sesame repository and prints the
 * statements as N-Triples. Arguments: the mapping file and the XML file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The mapping path is args[0]; the whole file is read at once and decoded as UTF-8 text.
        String mapping = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        Repository repository = new SailRepository(new MemoryStore());
        repository.initialize();
        RepositoryConnection connection = repository.getConnection();
        try (InputStream in = new FileInputStream(args[1])) {
            DumpReport report = new StreamingXMLAdapter().dump(in, mapping, connection, null,
                    "http://example.org/dumps/wiki");
            // On failure the message goes to standard error and the process exits with status 1
            // before anything is exported.
            if (!report.isDumpSuccessful()) {
                System.err.println(report.getErrorMessage());
                System.exit(1);
            }
        }
        // Export happens after the input stream is closed, and it writes all contexts of the
        // repository.
        connection.export(Rio.createWriter(RDFFormat.NTRIPLES, System.out));
        connection.close();
        repository.shutDown();
    }
}
