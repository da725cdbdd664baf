/*
 * Starts an UnboundID in-memory LDAP server with two person entries and one group, then runs the
 * LDAP adapter with mappings that exercise attribute values, regex-filtered attributes, constant
 * resources, URI patterns and enumerations. The server is shared by all tests and stopped after
 * them. An access-log handler counts open connections so the first test can also check that the
 * adapter closes its connections. The last test checks that an unknown object type fails the dump
 * and writes nothing.
 */
package pl.edu.agh.x2r.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.repository.RepositoryConnection;

import pl.edu.agh.x2r.DataSourceConfiguration;
import pl.edu.agh.x2r.DataSourceConfigurationImpl;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.Statements;

public class LdapAdapterTest {

    /**
     * Shared with the mapping built inside takesOnlyTheValuesThatTheRegexMatches.
     */
    private static final String PREFIXES = "@prefix ldap: <" + Ldap2R.NAMESPACE + "> .\n"
            + "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
            + "@prefix ex: <http://example.org/ns#> .\n@prefix : <http://example.org/map#> .\n";

    /**
     * "attribute::regex" takes the regex's first group from each value: for a mail of the form
     * local@domain, ^([^@]+) gives the local part used in the person URI and @(.*) the domain. The
     * enumeration maps employeeType "staff" to one URI and any other value to the default. The
     * groups resource has no uriPattern, so its subject is an LDAP URL, as expected below.
     */
    private static final String MAPPING = PREFIXES
            + ":people a ldap:Resource ; ldap:query \"(objectClass=inetOrgPerson)\" ;\n"
            + "  ldap:uriPattern \"http://example.org/person/${mail::^([^@]+)}\" .\n"
            + ":groups a ldap:Resource ; ldap:query \"(objectClass=groupOfNames)\" .\n"
            + "[] a ldap:Triple ; ldap:subject :people ; ldap:predicate ex:name ;\n"
            + "  ldap:object [ a ldap:AttributeValue ; ldap:attributeName \"cn\" ] .\n"
            + "[] a ldap:Triple ; ldap:subject :people ; ldap:predicate ex:domain ;\n"
            + "  ldap:object [ a ldap:AttributeValue ; ldap:attributeName \"mail::@(.*)\" ] .\n"
            + "[] a ldap:Triple ; ldap:subject :people ; ldap:predicate rdf:type ;\n"
            + "  ldap:object [ a ldap:ResourceConstantValue ; ldap:value \"http://example.org/ns#Person\" ] .\n"
            + "[] a ldap:Triple ; ldap:subject :people ; ldap:predicate ex:home ;\n"
            + "  ldap:object [ a ldap:uriPattern ; ldap:value \"http://example.org/home/${uid}\" ] .\n"
            + "[] a ldap:Triple ; ldap:subject :people ; ldap:predicate ex:role ;\n"
            + "  ldap:object [ a ldap:AttributeEnumeration ; ldap:attributeName \"employeeType\" ;\n"
            + "    ldap:value \"staff::http://example.org/ns#Staff\" ; ldap:default \"http://example.org/ns#Other\" ] .\n"
            + "[] a ldap:Triple ; ldap:subject :groups ; ldap:predicate ex:name ;\n"
            + "  ldap:object [ a ldap:AttributeValue ; ldap:attributeName \"cn\" ] .\n";

    /**
     * Shared by all tests; entries added by a test must be removed again so later tests see the
     * same data.
     */
    private static InMemoryDirectoryServer server;

    /**
     * CONNECT records minus DISCONNECT records from the access log, which is the number of client
     * connections still open.
     */
    private static final AtomicInteger openConnections = new AtomicInteger();

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the listener pick a free port on loopback; config reads it back with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                0, null));
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Matching relies on the access log's message text containing these markers.
                if (record.getMessage().contains("] CONNECT ")) {
                    openConnections.incrementAndGet();
                } else if (record.getMessage().contains("] DISCONNECT ")) {
                    openConnections.decrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // The two people differ in employeeType, one matching the enumeration and one falling to
        // its default.
        server.add("dn: uid=ann,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann",
                "cn: Ann Smith", "sn: Smith", "mail: ann@example.org", "employeeType: staff");
        server.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob",
                "cn: Bob Jones", "sn: Jones", "mail: bob@example.net", "employeeType: contractor");
        // The only groupOfNames entry, reached by the second resource's query.
        server.add("dn: cn=admins,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                "member: uid=ann,ou=people,dc=example,dc=com");
        server.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes any connections still open.
        server.shutDown(true);
    }

    /**
     * Host and port point at the listener started above; the base DN is the root entry.
     */
    private static DataSourceConfiguration config() {
        DataSourceConfiguration config = new DataSourceConfigurationImpl();
        config.put(LdapAdapter.SERVER_HOST, InetAddress.getLoopbackAddress().getHostAddress());
        config.put(LdapAdapter.SERVER_PORT, String.valueOf(server.getListenPort()));
        config.put(LdapAdapter.USER_DN, "cn=admin");
        config.put(LdapAdapter.PASSWORD, "secret");
        config.put(LdapAdapter.SERVER_BASE_DN, "dc=example,dc=com");
        return config;
    }

    @Test
    public void dumpsTheEntriesThroughTheMapping() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();

        DumpReport report = new LdapAdapter().dump(config(), MAPPING, target, null);

        assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
        String ann = "http://example.org/person/ann http://example.org/ns#";
        String bob = "http://example.org/person/bob http://example.org/ns#";
        String type = " http://www.w3.org/1999/02/22-rdf-syntax-ns#type http://example.org/ns#Person";
        String group = "ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getListenPort()
                + "/cn=admins,dc=example,dc=com";
        // The second person's role is the default URI because "contractor" is not enumerated.
        assertEquals(Statements.of(ann + "name \"Ann Smith\"", ann + "domain \"example.org\"",
                "http://example.org/person/ann" + type, ann + "home http://example.org/home/ann",
                ann + "role http://example.org/ns#Staff", bob + "name \"Bob Jones\"", bob + "domain \"example.net\"",
                "http://example.org/person/bob" + type, bob + "home http://example.org/home/bob",
                bob + "role http://example.org/ns#Other", group + " http://example.org/ns#name \"admins\""),
                Statements.in(target));
        // Disconnects may be logged after dump returns, so the count is polled for up to 50 × 100
        // ms = 5 s before it is checked.
        for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("connections left open", 0, openConnections.get());
    }

    @Test
    public void takesOnlyTheValuesThatTheRegexMatches() throws Exception {
        // A third person with two mail values, one without '@', so the regex matches only one of
        // them.
        String carl = "uid=carl,ou=people,dc=example,dc=com";
        server.add("dn: " + carl, "objectClass: inetOrgPerson", "uid: carl", "cn: Carl", "sn: Carl", "mail: carl",
                "mail: carl@example.com");
        try {
            RepositoryConnection target = Statements.memoryConnection();
            String mapping = PREFIXES + ":carl a ldap:Resource ; ldap:query \"(uid=carl)\" ;\n"
                    + "  ldap:uriPattern \"http://example.org/person/${uid}\" .\n"
                    + "[] a ldap:Triple ; ldap:subject :carl ; ldap:predicate ex:domain ;\n"
                    + "  ldap:object [ a ldap:AttributeValue ; ldap:attributeName \"mail::@(.*)\" ] .\n"
                    + "[] a ldap:Triple ; ldap:subject :carl ; ldap:predicate ex:site ;\n"
                    + "  ldap:object [ a ldap:uriPattern ; ldap:value \"http://${mail::@(.*)}/\" ] .\n";

            DumpReport report = new LdapAdapter().dump(config(), mapping, target, null);

            assertEquals(report.getErrorMessage(), true, report.isDumpSuccessful());
            String subject = "http://example.org/person/carl http://example.org/ns#";
            // The value without '@' gives neither a domain literal nor a site URI, so each
            // property appears once.
            assertEquals(Statements.of(subject + "domain \"example.com\"", subject + "site http://example.com/"),
                    Statements.in(target));
        } finally {
            // Removed even on failure so that the other tests still see only the original entries.
            server.delete(carl);
        }
    }

    @Test
    public void reportsAnObjectOfUnknownType() throws Exception {
        RepositoryConnection target = Statements.memoryConnection();

        // Only the enumeration's type is replaced, so every other part of the mapping stays valid.
        DumpReport report = new LdapAdapter().dump(config(),
                MAPPING.replace("a ldap:AttributeEnumeration", "a ldap:Unknown"), target, null);

        assertFalse(report.isDumpSuccessful());
        // The message must name the exception and the unknown type's full URI.
        assertTrue(report.getErrorMessage(), report.getErrorMessage().contains(
                "InvalidMappingException: invalid object type" + Ldap2R.NAMESPACE + "Unknown"));
        // The invalid mapping is rejected before any statement reaches the target.
        assertEquals(0, target.size());
    }
}
