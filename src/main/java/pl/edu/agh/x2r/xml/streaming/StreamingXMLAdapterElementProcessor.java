/*
 * Turns each XML element delivered by the streaming translator into RDF by running the mapping's
 * transformation against it. process copies the XOM element into a new DOM document, declares the
 * mapping's namespaces on a Saxon XQuery connection, and binds the document as the context item of
 * a new expression. It then passes that expression to the TransformationEngine with the shared
 * report, wrapper and listener. One Saxon connection is opened in the constructor and reused for
 * every element, so close must be called once streaming ends.
 */
package pl.edu.agh.x2r.xml.streaming;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQStaticContext;

import net.sf.saxon.xqj.SaxonXQDataSource;

import nu.xom.Element;

import org.openrdf.model.URI;
import org.w3c.dom.Document;

import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.xml.StreamToElementSequenceTranslator;
import pl.edu.agh.x2r.xml.TransformationEngine;
import pl.edu.agh.x2r.xml.XmlAdapterConnectionWrapper;
import pl.edu.agh.x2r.xml.mapping.Mapping;

public class StreamingXMLAdapterElementProcessor implements
		StreamToElementSequenceTranslator.ElementProcessor {

	/**
	 * Reused only to create an empty document for each element.
	 */
	private DocumentBuilder bldr;

	/**
	 * Opened once in the constructor and released only by close.
	 */
	private XQConnection workingSaxonConnection;

	private TransformationEngine eng;

	private Mapping mapping;

	private XmlAdapterConnectionWrapper target;

	private DumpListener listener;

	private DumpReport rep;

	private URI targetContext;

	private String parentUri;

	/**
	 * Setup failures are wrapped in RuntimeException, so a constructed processor always has a
	 * parser and an open connection.
	 */
	public StreamingXMLAdapterElementProcessor(TransformationEngine eng,
			Mapping mapping, XmlAdapterConnectionWrapper wrapper,
			DumpReport rep, URI targetContext, String parentUri, DumpListener listener) {
		try {
			bldr = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			throw new RuntimeException(e1);
		}
		try {
			workingSaxonConnection = new SaxonXQDataSource()
					.getConnection();
		} catch (XQException e) {
			throw new RuntimeException(e);
		}
		this.eng = eng;
		this.mapping = mapping;
		this.rep = rep;
		this.target = wrapper;
		this.targetContext = targetContext;
		this.parentUri = parentUri;
		this.listener = listener;
	}

	@Override
	public void process(Element e)
			throws StreamToElementSequenceTranslator.ElementProcessorException {
		try {
			// A new document per element keeps earlier elements out of the query's context.
			Document domD = bldr.newDocument();
			domD.appendChild(DOMConverter.convert(e, domD));

			XQStaticContext sc = workingSaxonConnection
					.getStaticContext();
			// The namespaces are declared again on every call; each prefix is simply set to the
			// same URI again.
			for (Map.Entry<String, String> entry : mapping.getNamespaceMap()
					.entrySet()) {
				sc.declareNamespace(entry.getKey(), entry.getValue());
			}
			// The modified context is set back on the connection before createExpression, so the
			// new expression sees the declared prefixes.
			workingSaxonConnection.setStaticContext(sc);

			XQExpression xqexp = workingSaxonConnection
					.createExpression();

			// Passing null as the type lets XQJ derive the item type from the DOM node.
			xqexp.bindNode(XQConstants.CONTEXT_ITEM, domD, null);

			eng.transform(xqexp, mapping, null, targetContext, rep,
					target, true, parentUri, listener);
		} catch (Exception ex) {
			// Every failure is wrapped in one exception type, so the translator stops and dump
			// rolls back.
			throw new StreamToElementSequenceTranslator.ElementProcessorException(ex);
		}
	}

	public void close() throws XQException {
		workingSaxonConnection.close();
	}
}
