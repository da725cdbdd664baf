/*
 * Checks the MediaWiki markup, page-title and URL-domain string transformers on sample inputs.
 */
package pl.edu.agh.x2r.xml.transformers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformersTest {

    @Test
    public void mediaWikiMarkupKeepsTheTextOfLinksTemplateValuesAndTags() {
        MediaWikiMarkupTransformer t = new MediaWikiMarkupTransformer();
        assertEquals("x  b   c  y", t.transform("x [[a|b]] [[c]] y"));
        assertEquals("A   B", t.transform("A {{stub}} B"));
        assertEquals(" Book 2001  end", t.transform("{{Cite|title=Book|year=2001}} end"));
        assertEquals("x  r  y", t.transform("x <ref name=\"n\">r</ref> y"));
    }

    @Test
    public void mwUrlifyGivesTheTitleAsInThePageUrl() {
        // The input is trimmed, its first letter is capitalized and spaces become underscores; ?,
        // % and # are percent-encoded while / and : stay as they are.
        assertEquals("What%3F_100%25_%231_a/b:c", new MwUrlifyTransformer().transform("  what? 100% #1 a/b:c "));
    }

    @Test
    public void domainFromUrlKeepsSchemeAndAuthorityAndLeavesOtherTextAlone() {
        DomainFromUrlTransformer t = new DomainFromUrlTransformer();
        assertEquals("https://wiki.example.org:8080", t.transform(" https://wiki.example.org:8080/wiki/X "));
        assertEquals("not a url", t.transform("not a url"));
        // Text without a scheme is returned unchanged, even when it holds a host and a path.
        assertEquals("wiki.example.org/wiki/X", t.transform("wiki.example.org/wiki/X"));
    }
}
