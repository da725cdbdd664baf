/*
 * Runs the relational adapter against an in-memory H2 database with a D2RQ mapping in Turtle,
 * checking the statements written into a named context and the errors for a configuration without
 * a user or a mapping without a database. The database, mapping and configuration are public so
 * that the Jena wrapper test can reuse them.
 */
package pl.edu.agh.x2r.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.RepositoryConnection;

import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DataSourceConfigurationImpl;
import pl.edu.agh.x2r.DumpParameterException;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.Statements;

public class RelationalDataSourceAdapterTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes, so
     * the rows created here are still there when the adapter connects.
     */
    static final String JDBC_URL = "jdbc:h2:mem:x2r;DB_CLOSE_DELAY=-1";

    static final String PREFIXES = "@prefix d2rq: <http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#> .\n"
            + "@prefix map: <http://example.org/map#> .\n@prefix ex: <http://example.org/ns#> .\n"
            + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n";

    /**
     * One class map whose URIs come from the id column, with a language-tagged name, an
     * integer-typed age, a label pattern joining name and city, and a city URI built from the city
     * column.
     */
    public static final String MAPPING = PREFIXES + "map:db a d2rq:Database .\n"
            + "map:Person a d2rq:ClassMap ; d2rq:dataStorage map:db ;\n"
            + "  d2rq:uriPattern \"http://example.org/person/@@people.id@@\" ; d2rq:class ex:Person .\n"
            + "map:name a d2rq:PropertyBridge ; d2rq:belongsToClassMap map:Person ; d2rq:property ex:name ;\n"
            + "  d2rq:column \"people.name\" ; d2rq:lang \"en\" .\n"
            + "map:age a d2rq:PropertyBridge ; d2rq:belongsToClassMap map:Person ; d2rq:property ex:age ;\n"
            + "  d2rq:column \"people.age\" ; d2rq:datatype xsd:integer .\n"
            + "map:label a d2rq:PropertyBridge ; d2rq:belongsToClassMap map:Person ; d2rq:property ex:label ;\n"
            + "  d2rq:pattern \"@@people.name@@ from @@people.city@@\" .\n"
            + "map:city a d2rq:PropertyBridge ; d2rq:belongsToClassMap map:Person ; d2rq:property ex:city ;\n"
            + "  d2rq:uriPattern \"http://example.org/city/@@people.city@@\" .\n";

    @BeforeClass
    public static void createDatabase() throws Exception {
        Connection c = DriverManager.getConnection(JDBC_URL, "sa", "");
        c.createStatement().execute("DROP TABLE IF EXISTS people");
        c.createStatement().execute("CREATE TABLE people (id INT, name VARCHAR(50), age INT, city VARCHAR(50))");
        // The second row has a NULL city, which drives the missing statements expected below.
        c.createStatement().execute("INSERT INTO people VALUES (1, 'Ann', 30, 'New York'), (2, 'Bob', 41, NULL)");
        c.close();
    }

    /**
     * Public for reuse by the Jena wrapper test; the Turtle format matches the syntax of MAPPING.
     */
    public static DataSourceConfiguration config() {
        DataSourceConfiguration config = new DataSourceConfigurationImpl();
        config.put(RelationalDataSourceAdapter.USER_CONFIG_KEY, "sa");
        config.put(RelationalDataSourceAdapter.PASSWORD_CONFIG_KEY, "");
        config.put(RelationalDataSourceAdapter.DRIVER_CLASS_CONFIG_KEY, "org.h2.Driver");
        config.put(RelationalDataSourceAdapter.JDBC_URL_CONFIG_KEY, JDBC_URL);
        config.put(RelationalDataSourceAdapter.FORMAT_CONFIG_KEY, "TURTLE");
        return config;
    }

    @Test
    public void dumpsTheRowsThroughTheMappingIntoTheContext() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();
        URI context = new URIImpl("http://example.org/graph");

        DumpReport report = new RelationalDataSourceAdapter().dump(config(), MAPPING, target, context);

        // The adapter's error message is shown if the dump failed.
        assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
        String ann = "http://example.org/person/1 http://example.org/ns#";
        String bob = "http://example.org/person/2 http://example.org/ns#";
        String type = " http://www.w3.org/1999/02/22-rdf-syntax-ns#type http://example.org/ns#Person";
        String integer = "^^<http://www.w3.org/2001/XMLSchema#integer>";
        // The first row gives all five statements; the second gives only type, name and age,
        // because its NULL city leaves both the label pattern and the city URI without a value, so
        // 8 lines instead of 10. The space in the city is written as %20 in the URI but stays a
        // space in the label literal.
        assertEquals(Statements.of("http://example.org/person/1" + type, ann + "name \"Ann\"@en",
                ann + "age \"30\"" + integer, ann + "label \"Ann from New York\"",
                ann + "city http://example.org/city/New%20York", "http://example.org/person/2" + type,
                bob + "name \"Bob\"@en", bob + "age \"41\"" + integer), Statements.in(target, context));
        // size counts all contexts, so 8 also proves nothing was written outside the given
        // context.
        assertEquals(8, target.size());
    }

    @Test
    public void refusesAConfigurationWithoutUserAndAMappingWithoutDatabase() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();
        DataSourceConfiguration noUser = config();
        // The user key is kept, with a null value.
        noUser.put(RelationalDataSourceAdapter.USER_CONFIG_KEY, null);
        try {
            new RelationalDataSourceAdapter().dump(noUser, MAPPING, target, null);
            fail("a configuration without user was taken");
        } catch (DumpParameterException e) {
            assertEquals("Must specify user", e.getMessage());
        }
        try {
            // Removing the typing line leaves map:db referenced by dataStorage but no longer a
            // database resource.
            new RelationalDataSourceAdapter().dump(config(), MAPPING.replace("map:db a d2rq:Database .", ""),
                    target, null);
            fail("a mapping without database was taken");
        } catch (DumpParameterException e) {
            assertEquals("Must specify database resource", e.getMessage());
        }
    }
}
