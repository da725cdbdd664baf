package pl.edu.agh.x2r.xml.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.repository.RepositoryConnection;

import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.Statements;

public class StreamingXMLAdapterTest {

    /**
     * The first page's text holds two links; the second page has a template with a value, an
     * inline tag and a non-ASCII title, which exercise the mediawiki and mwurlify transformers.
     */
    private static final String EXPORT = "<mediawiki xmlns=\"http://www.mediawiki.org/xml/export-0.10/\">\n"
            + " <siteinfo><sitename>Wiki</sitename><base>http://wiki.example.org/wiki/Main_Page</base></siteinfo>\n"
            + " <page><title>first page</title>\n"
            + "  <revision><id>11</id><text>See [[Other page|the other]] and [[Help]].</text></revision></page>\n"
            + " <page><title>Zürich</title>\n"
            + "  <revision><id>21</id><text>{{Infobox|name=Zürich}} A <b>city</b>.</text></revision></page>\n"
            + "</mediawiki>";

    private static final String PREFIXES = "@prefix x2r: <http://mapping.example/trac/wiki/X2R/xml/mapping#> .\n"
            + "@prefix ex: <http://example.org/ns#> .\n@prefix : <http://example.org/map#> .\n"
            + ":mapping a x2r:Mapping ; x2r:namespaceDefinition [ x2r:namespacePrefix \"mw\" ;\n"
            + "  x2r:namespaceUri \"http://www.mediawiki.org/xml/export-0.10/\" ] .\n";

    /**
     * The page URI is built from the title through mwurlify, so "first page" gives First_page and
     * "Zürich" gives Z%C3%BCrich, the UTF-8 bytes of ü percent-encoded. revision is a nested class
     * map on each mw:revision of a page.
     */
    private static final String PAGES = PREFIXES
            + ":page a x2r:ClassMap ; x2r:belongsToMapping :mapping ; x2r:nodeXPath \"/mw:mediawiki/mw:page\" ;\n"
            + "  x2r:uriPattern \"http://wiki.example.org/wiki/${mw:title#mwurlify}\" ; x2r:class ex:Page .\n"
            + ":text a x2r:ValueMap ; x2r:belongsToClassMap :page ; x2r:property ex:text ;\n"
            + "  x2r:pattern \"${mw:revision/mw:text#mediawiki}\" .\n"
            + ":source a x2r:ValueMap ; x2r:belongsToClassMap :page ; x2r:property ex:source ;\n"
            + "  x2r:pattern \"${parentUri}\" .\n"
            + ":revision a x2r:ClassMap ; x2r:belongsToMapping :mapping ; x2r:parentClassMap :page ;\n"
            + "  x2r:relativeNodeXPath \"mw:revision\" ; x2r:fromParentProperty ex:revision ;\n"
            + "  x2r:uriPattern \"http://wiki.example.org/revision/${mw:id}\" ; x2r:class ex:Revision .\n";

    private static RepositoryConnection dump(String mapping, URI context) throws Exception {
        RepositoryConnection target = Statements.memoryConnection();
        DumpReport report = new StreamingXMLAdapter().dump(new ByteArrayInputStream(EXPORT.getBytes("UTF-8")),
                mapping, target, context, "http://example.org/dump");
        assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
        return target;
    }

    @Test
    public void dumpsTheSelectedElementsAndTheirDependents() throws Exception {
        URI context = new URIImpl("http://example.org/graph");

        RepositoryConnection target = dump(PAGES, context);

        String first = "http://wiki.example.org/wiki/First_page";
        String zurich = "http://wiki.example.org/wiki/Z%C3%BCrich";
        String type = " http://www.w3.org/1999/02/22-rdf-syntax-ns#type http://example.org/ns#";
        // The mediawiki transformer turns "See [[Other page|the other]] and [[Help]]." into "See
        // the other  and  Help .". Each link becomes its shown text with a space on either side,
        // and a template becomes its values.
        assertEquals(Statements.of(first + type + "Page",
                first + " http://example.org/ns#text \"See  the other  and  Help .\"",
                first + " http://example.org/ns#source \"http://example.org/dump\"",
                first + " http://example.org/ns#revision http://wiki.example.org/revision/11",
                "http://wiki.example.org/revision/11" + type + "Revision", zurich + type + "Page",
                zurich + " http://example.org/ns#text \"Zürich  A  city .\"",
                zurich + " http://example.org/ns#source \"http://example.org/dump\"",
                zurich + " http://example.org/ns#revision http://wiki.example.org/revision/21",
                "http://wiki.example.org/revision/21" + type + "Revision"), Statements.in(target, context));
    }

    @Test
    public void delegatesChildrenByNameAndTracksVariables() throws Exception {
        String mapping = PREFIXES + ":all a x2r:ClassMap ; x2r:nodeXPath \"/mw:mediawiki/*\" .\n"
                + ":site a x2r:ClassMap ; x2r:delegatedFrom :all ; x2r:onElementName \"siteinfo\" ;\n"
                + "  x2r:setVariable [ x2r:variableName \"wiki\" ; x2r:pattern \"${mw:base#domain-from-url}\" ] .\n"
                + ":page a x2r:ClassMap ; x2r:delegatedFrom :all ; x2r:onElementName \"page\" ;\n"
                + "  x2r:uriPattern \"${$wiki}/page/${mw:revision/mw:id}\" .\n"
                + ":title a x2r:ValueMap ; x2r:belongsToClassMap :page ; x2r:property ex:title ;\n"
                + "  x2r:pattern \"${mw:title}\" .\n";

        RepositoryConnection target = dump(mapping, null);

        // Only title statements appear, because :all and :site have no URI pattern. The page URIs
        // use the revision ids, 11 and 21.
        assertEquals(Statements.of("http://wiki.example.org/page/11 http://example.org/ns#title \"first page\"",
                "http://wiki.example.org/page/21 http://example.org/ns#title \"Zürich\""), Statements.in(target));
    }

    @Test
    public void reportsAMappingWithTwoTopClassMaps() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();
        String mapping = PAGES + ":other a x2r:ClassMap ; x2r:nodeXPath \"/mw:mediawiki/mw:siteinfo\" .\n";

        // Unlike the helper, this keeps the report so its failure can be checked. The added class
        // map has no parent, which makes two top-level class maps.
        DumpReport report = new StreamingXMLAdapter().dump(new ByteArrayInputStream(EXPORT.getBytes("UTF-8")),
                mapping, target, null, null);

        assertFalse(report.isDumpSuccessful());
        assertTrue(report.getErrorMessage().contains("Streaming adapter only supports 1 ClassMap"));
        // the dump is rolled back: its adding thread has ended and the connection commits on its own again
        assertTrue(target.isAutoCommit());
    }
}
