/*
 * Stand-in for D2RQ's ModelD2RQ, which no package registry serves. It is not
 * D2RQ: it reads the subset of the D2RQ mapping language that X2R's mappings
 * use (d2rq:Database, d2rq:ClassMap with d2rq:uriPattern and d2rq:class,
 * d2rq:PropertyBridge with d2rq:column, d2rq:pattern or d2rq:uriPattern and an
 * optional d2rq:datatype or d2rq:lang) and holds, from the moment it is made,
 * the statements that the mapping gives for the rows read with JDBC.
 */
package de.fuberlin.wiwiss.d2rq;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelD2RQ extends ModelCom {

    private static final String D2RQ = "http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#";
    private static final Pattern COLUMN_IN_PATTERN = Pattern.compile("@@([^@]+)@@");

    private final Model mapping;
    private final String baseURIForData;

    public ModelD2RQ(Model mapping, String baseURIForData) {
        super(com.hp.hpl.jena.graph.Factory.createGraphMem());
        this.mapping = mapping;
        this.baseURIForData = baseURIForData;
        for (Resource classMap : mapping.listSubjectsWithProperty(RDF.type, d2rq("ClassMap")).toList()) {
            try {
                addClassMap(classMap);
            } catch (Exception e) {
                throw new RuntimeException("Couldn't read the rows of " + classMap, e);
            }
        }
    }

    private void addClassMap(Resource classMap) throws SQLException, ClassNotFoundException {
        List<Resource> bridges = mapping.listSubjectsWithProperty(d2rq("belongsToClassMap"),
                classMap).toList();
        // every table.column that the class map and its bridges use
        Set<String> columns = new LinkedHashSet<String>();
        addColumns(columns, value(classMap, "uriPattern"));
        for (Resource bridge : bridges) {
            addColumns(columns, value(bridge, "uriPattern"));
            addColumns(columns, value(bridge, "pattern"));
            String column = value(bridge, "column");
            if (column != null) {
                columns.add(column);
            }
        }
        Set<String> tables = new LinkedHashSet<String>();
        for (String column : columns) {
            tables.add(column.substring(0, column.lastIndexOf('.')));
        }
        List<String> columnList = new ArrayList<String>(columns);
        // The tables are listed in FROM with no join condition, so a class map over two tables
        // gets every pairing of their rows; D2RQ's d2rq:join and d2rq:condition are not read here.
        String sql = "SELECT " + join(columnList) + " FROM " + join(new ArrayList<String>(tables));

        Resource database = classMap.getPropertyResourceValue(d2rq("dataStorage"));
        Class.forName(value(database, "jdbcDriver"));
        Connection connection = DriverManager.getConnection(value(database, "jdbcDSN"), value(database, "username"),
                value(database, "password"));
        try {
            ResultSet rows = connection.createStatement().executeQuery(sql);
            while (rows.next()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < columnList.size(); i++) {
                    row.put(columnList.get(i), rows.getString(i + 1));
                }
                addRow(classMap, bridges, row);
            }
        } finally {
            connection.close();
        }
    }

    private void addRow(Resource classMap, List<Resource> bridges, Map<String, String> row) {
        String uri = fill(value(classMap, "uriPattern"), row, true);
        if (uri == null) {
            return;
        }
        Resource subject = createResource(baseURIForData != null && !uri.contains(":") ? baseURIForData + uri : uri);
        Resource rdfClass = classMap.getPropertyResourceValue(d2rq("class"));
        if (rdfClass != null) {
            add(subject, RDF.type, rdfClass);
        }
        for (Resource bridge : bridges) {
            String uriText = fill(value(bridge, "uriPattern"), row, true);
            String column = value(bridge, "column");
            String text = column != null ? row.get(column) : fill(value(bridge, "pattern"), row, false);
            String lang = value(bridge, "lang");
            Resource datatype = bridge.getPropertyResourceValue(d2rq("datatype"));
            RDFNode object = null;
            if (uriText != null) {
                object = createResource(uriText);
            } else if (text != null && datatype != null) {
                object = createTypedLiteral(text, TypeMapper.getInstance().getSafeTypeByName(datatype.getURI()));
            } else if (text != null) {
                object = createLiteral(text, lang != null ? lang : "");
            }
            if (object != null) {
                add(subject, bridge.getPropertyResourceValue(d2rq("property")).as(Property.class), object);
            }
        }
    }

    /** The pattern with its @@table.column@@ filled from the row, or null when a column is NULL. */
    private static String fill(String pattern, Map<String, String> row, boolean urlEncode) {
        if (pattern == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        Matcher m = COLUMN_IN_PATTERN.matcher(pattern);
        while (m.find()) {
            String value = row.get(m.group(1));
            if (value == null) {
                return null;
            }
            if (urlEncode) {
                try {
                    value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        m.appendTail(result);
        return result.toString();
    }

    private static void addColumns(Set<String> columns, String pattern) {
        Matcher m = COLUMN_IN_PATTERN.matcher(pattern == null ? "" : pattern);
        while (m.find()) {
            columns.add(m.group(1));
        }
    }

    private static String join(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            b.append(b.length() > 0 ? ", " : "").append(part);
        }
        return b.toString();
    }

    private String value(Resource resource, String property) {
        Statement st = resource.getProperty(d2rq(property));
        return st == null ? null : st.getString();
    }

    private Property d2rq(String name) {
        return mapping.getProperty(D2RQ + name);
    }
}
