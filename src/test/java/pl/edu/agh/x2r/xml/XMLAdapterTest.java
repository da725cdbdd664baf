/*
 * Runs XMLAdapter against XML files kept in a temporary folder that serves as the database folder.
 * storeDocuments writes the files once before any test and sets sedna.data, which the Sedna stub
 * reads when a connection is opened, so the property must be set before the first dump. Each test
 * calls dump, which builds a configuration for the database wikidb and runs the adapter with
 * MAPPING into a fresh in-memory connection. The test then checks the report and the statements
 * the connection holds.
 */
package pl.edu.agh.x2r.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.repository.RepositoryConnection;

import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DataSourceConfigurationImpl;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.Statements;

public class XMLAdapterTest {

    /**
     * Maps each site/page node to a resource named by its title, with an ex:title literal. Each
     * rev node under a page is mapped twice: as a revision resource named by its id and linked by
     * ex:revision, and through the author class map's pattern as the user literal, linked by
     * ex:author.
     */
    private static final String MAPPING = "@prefix x2r: <http://mapping.example/trac/wiki/X2R/xml/mapping#> .\n"
            + "@prefix ex: <http://example.org/ns#> .\n@prefix : <http://example.org/map#> .\n"
            + ":page a x2r:ClassMap ; x2r:nodeXPath \"site/page\" ; x2r:uriPattern \"http://example.org/page/${title}\" .\n"
            + ":title a x2r:ValueMap ; x2r:belongsToClassMap :page ; x2r:property ex:title ; x2r:pattern \"${title}\" .\n"
            + ":revision a x2r:ClassMap ; x2r:parentClassMap :page ; x2r:relativeNodeXPath \"rev\" ;\n"
            + "  x2r:fromParentProperty ex:revision ; x2r:uriPattern \"http://example.org/rev/${id}\" .\n"
            + ":author a x2r:ClassMap ; x2r:parentClassMap :page ; x2r:relativeNodeXPath \"rev\" ;\n"
            + "  x2r:fromParentProperty ex:author ; x2r:pattern \"${user}\" .\n";

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();

    @BeforeClass
    public static void storeDocuments() throws Exception {
        System.setProperty("sedna.data", data.getRoot().getPath());
        // The database folder is <root>/wikidb and wikis is a collection in it; site.xml is
        // written to the database folder itself, outside the collection.
        File collection = new File(data.getRoot(), "wikidb/wikis");
        collection.mkdirs();
        Files.write(new File(collection.getParentFile(), "site.xml").toPath(), ("<site><page><title>A</title>"
                + "<rev><id>1</id><user>ann</user></rev><rev><id>2</id><user>bob</user></rev></page>"
                + "<page><title>B</title><rev><id>3</id><user>ann</user></rev></page></site>").getBytes("UTF-8"));
        Files.write(new File(collection, "one.xml").toPath(),
                "<site><page><title>C</title></page></site>".getBytes("UTF-8"));
        Files.write(new File(collection, "two.xml").toPath(),
                "<site><page><title>D</title></page></site>".getBytes("UTF-8"));
    }

    private static DumpReport dump(String collection, String filename, RepositoryConnection target) {
        DataSourceConfiguration config = new DataSourceConfigurationImpl();
        config.put(XMLAdapter.KEY_HOST, "localhost");
        config.put(XMLAdapter.KEY_DBNAME, "wikidb");
        config.put(XMLAdapter.KEY_USERNAME, "SYSTEM");
        config.put(XMLAdapter.KEY_PASSWORD, "MANAGER");
        config.put(XMLAdapter.KEY_FILENAME, filename);
        // A null collection leaves the key unset, and the first test then finds site.xml in the
        // database folder itself rather than in a collection.
        if (collection != null) {
            config.put(XMLAdapter.KEY_COLLECTION, collection);
        }
        return new XMLAdapter().dump(config, MAPPING, target, null);
    }

    @Test
    public void dumpsTheStoredDocumentWithDependentClassMaps() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();

        DumpReport report = dump(null, "site.xml", target);

        assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
        String a = "http://example.org/page/A http://example.org/ns#";
        String b = "http://example.org/page/B http://example.org/ns#";
        // Page A has two rev nodes, so it gets two ex:revision and two ex:author statements, while
        // B gets one of each; that makes eight statements in all.
        assertEquals(Statements.of(a + "title \"A\"", a + "revision http://example.org/rev/1",
                a + "revision http://example.org/rev/2", a + "author \"ann\"", a + "author \"bob\"", b + "title \"B\"",
                b + "revision http://example.org/rev/3", b + "author \"ann\""), Statements.in(target));
    }

    @Test
    public void takesOnlyTheNamedDocumentOfTheCollection() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();

        // wikis holds one.xml and two.xml; only page D of two.xml may appear, not C of one.xml.
        DumpReport report = dump("wikis", "two.xml", target);

        assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
        assertEquals(Statements.of("http://example.org/page/D http://example.org/ns#title \"D\""),
                Statements.in(target));
    }

    @Test
    public void reportsADocumentThatIsNotStored() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();

        DumpReport report = dump(null, "missing.xml", target);

        assertFalse(report.isDumpSuccessful());
        // The stub's collection resolver cannot open the missing file and throws "'missing.xml' is
        // not stored in the database ...", and the test expects that message to reach the report.
        assertTrue(report.getErrorMessage(), report.getErrorMessage().contains("'missing.xml' is not stored"));
    }
}
