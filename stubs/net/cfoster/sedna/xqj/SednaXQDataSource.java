/*
 * Stand-in for Sedna's XQJ driver and for the Sedna server, neither of which
 * can be had here. It is not Sedna: the database is the folder
 * <data>/<databaseName>, where <data> is the system property sedna.data
 * ("sedna-data" in the working directory when unset); a stored document is a
 * file in it, and a document of a collection is a file in the collection's
 * folder. Queries run on Saxon's XQJ, with Sedna's meaning of document('name'),
 * collection('name') and document-uri().
 */
package net.cfoster.sedna.xqj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.CollectionURIResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.xqj.SaxonXQDataSource;

public class SednaXQDataSource extends SaxonXQDataSource {

    /** Saxon has no document(): a call of it is read as collection(), which gives a stored document too */
    private static final Pattern DOCUMENT_CALL = Pattern.compile("\\bdocument\\s*\\(");

    private String databaseName;

    @Override
    public void setProperty(String name, String value) throws XQException {
        if ("databaseName".equals(name)) {
            databaseName = value;
        } else if (!"serverName".equals(name)) { // there is no server: the database is a local folder
            super.setProperty(name, value);
        }
    }

    @Override
    public XQConnection getConnection(String user, String password) throws XQException {
        getConfiguration().setCollectionURIResolver(
                new StoredDocuments(new File(System.getProperty("sedna.data", "sedna-data"), databaseName)));
        return readingDocumentCalls(XQConnection.class, super.getConnection(user, password));
    }

    /** @return the target, with document() calls of the queries that its expressions execute read as collection() */
    private static <T> T readingDocumentCalls(final Class<T> type, final Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("executeQuery") && args[0] instanceof String) {
                            args[0] = DOCUMENT_CALL.matcher((String) args[0]).replaceAll("collection(");
                        }
                        try {
                            Object result = method.invoke(target, args);
                            return result instanceof XQExpression ? readingDocumentCalls(XQExpression.class, result)
                                    : result;
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    /**
     * collection('name') of a folder gives the documents stored in it, and of a file that document. Each document's
     * system id, which document-uri() gives, is its name.
     */
    private static class StoredDocuments implements CollectionURIResolver {

        private static final long serialVersionUID = 1L;

        private final File database;

        StoredDocuments(File database) {
            this.database = database;
        }

        @Override
        public SequenceIterator<Item> resolve(String href, String base, XPathContext context) throws XPathException {
            File stored = new File(database, href);
            File[] files = stored.isDirectory() ? stored.listFiles() : new File[] { stored };
            List<Item> documents = new ArrayList<Item>();
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    documents.add(context.getConfiguration().buildDocument(new StreamSource(in, file.getName())));
                } catch (IOException e) {
                    throw new XPathException("'" + href + "' is not stored in the database " + database, e);
                }
            }
            return new ListIterator<Item>(documents);
        }
    }
}
