/*
 * Dumps the relational test's database through the Jena wrapper into two Jena models: one gets the
 * mapped statements, the other a reified copy of each statement tagged with the label passed to
 * dump.
 */
package pl.edu.agh.x2r.jenawrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.List;

import org.junit.Test;

import pl.edu.agh.x2r.db.RelationalDataSourceAdapter;
import pl.edu.agh.x2r.db.RelationalDataSourceAdapterTest;

public class X2RJenaWrapperTest {

    @Test
    public void dumpsAnAdapterIntoJenaModelsWithReifiedCopies() throws Exception {
        // Called directly because this class has no BeforeClass of its own to set up the shared H2
        // table.
        RelationalDataSourceAdapterTest.createDatabase();
        Model model = ModelFactory.createDefaultModel();
        Model reification = ModelFactory.createDefaultModel();

        // The last argument is the label that each reified copy carries under the X2R property.
        new X2RJenaWrapper(new RelationalDataSourceAdapter()).dump(RelationalDataSourceAdapterTest.config(),
                RelationalDataSourceAdapterTest.MAPPING, model, reification, "people-db");

        // The same 8 statements that the relational adapter test expects from the two rows.
        assertEquals(8, model.size());
        Resource ann = model.getResource("http://example.org/person/1");
        assertTrue(model.contains(ann, model.getProperty("http://example.org/ns#name"), "Ann", "en"));
        assertTrue(model.contains(ann, model.getProperty("http://example.org/ns#label"), "Ann from New York"));
        assertTrue(model.contains(ann, model.getProperty("http://example.org/ns#city"),
                model.getResource("http://example.org/city/New%20York")));
        // The property is looked up by namespace and local name in the reification model.
        Property x2r = reification.getProperty("http://ontology.example/ontologies/x2rreification#", "X2R");
        List<ReifiedStatement> reified = reification.listReifiedStatements().toList();
        // One reified copy per mapped statement, each naming a statement present in the main
        // model.
        assertEquals(8, reified.size());
        for (ReifiedStatement rs : reified) {
            assertTrue(model.contains(rs.getStatement()));
            assertEquals("people-db", rs.getProperty(x2r).getString());
        }
    }
}
