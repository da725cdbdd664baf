/*
 * Maps XML to RDF by running one XQuery per class map, streaming each result through a
 * NodeDataConverter and storing every completed record through the connection wrapper. When a
 * class map has dependent maps, the callback for each record builds an XPath to that record's node
 * and recursively queries each dependent map beneath it, so nested queries run while the outer
 * result is still being streamed. RepositoryException and XQException are collected in the
 * DumpReport and raised as one TransformationException at the end.
 * processResourceTakenFromTheQueue separately turns a record into statements, resolving delegate
 * maps, tracked variables, parent links and property patterns, and shares the variables map with
 * the query path.
 */
package pl.edu.agh.x2r.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import pl.edu.agh.x2r.DumpListener;
import pl.edu.agh.x2r.DumpReport;
import pl.edu.agh.x2r.RepositoryConnectionWrapper;
import pl.edu.agh.x2r.xml.mapping.ClassMap;
import pl.edu.agh.x2r.xml.mapping.Mapping;
import pl.edu.agh.x2r.xml.mapping.ValuePattern;
import pl.edu.agh.x2r.xml.mapping.VariableSetter;
import pl.edu.agh.x2r.xml.transformers.DomainFromUrlTransformer;
import pl.edu.agh.x2r.xml.transformers.MediaWikiMarkupTransformer;
import pl.edu.agh.x2r.xml.transformers.MwUrlifyTransformer;
import pl.edu.agh.x2r.xml.transformers.StringTransformer;

public class TransformationEngine {

	private Logger logger = LoggerFactory.getLogger(TransformationEngine.class);

	private DumpReport report;
	/**
	 * Tracked variables: written by each class map's VariableSetters and read by every pattern
	 * evaluation; the map lives as long as the engine, so values persist across records and calls.
	 */
	private Map<String,String> variables = new HashMap<String,String>();
	URI targetContext;

	/**
	 * Bundles a class map, the record matched for it and the resource its results hang under;
	 * fields are set only in the constructor.
	 */
	public static class SingleResourceInformation {
		private ClassMap map;
		private NodeData data;
		private Resource parentResource;

		public SingleResourceInformation(ClassMap map, NodeData data,
				Resource parentResource) {
			this.map = map;
			this.data = data;
			this.parentResource = parentResource;
		}

		public NodeData getData() {
			return data;
		}

		public ClassMap getMap() {
			return map;
		}

		public Resource getParentResource() {
			return parentResource;
		}
	}


	/**
	 * Transform the file to the target connection according to the mapping
	 * xQuery expressions are used to search within a given xml-file, but also
	 * to search within the whole target database (used in some cases)
	 * 
	 * @param ctx
	 *            -  target context
	 * @throws TransformationException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void transform(XQExpression expression, Mapping mapping, 
			String fileQueryPrefix, URI ctx, DumpReport report,
			XmlAdapterConnectionWrapper wrapper,
			boolean singleNode, String parentUri, DumpListener listener) 
					throws TransformationException, ParserConfigurationException, SAXException, IOException {
		// With singleNode false each top-level map runs its full XQuery over the file; with true
		// it runs the query limited by parentUri.
		if (fileQueryPrefix==null) fileQueryPrefix = "";		
		this.report = report;
		this.targetContext = ctx;

		try {
			for (ClassMap map : mapping.getClassMaps()) 
				putResourcesOnTheQueue(
						expression, map, fileQueryPrefix,
						wrapper, ctx, null, null, !singleNode, parentUri, mapping);
			
		} catch (RepositoryException e) {
			// Errors are recorded instead of thrown so the expression is still closed; the report
			// check below then turns them, and any earlier entries in the passed report, into a
			// TransformationException.
			report.addToErrorMessage(e);
		} catch (XQException e) {
			report.addToErrorMessage(e);
		} finally {
			closeInput(expression);
		}
		if (report.errorFound()) {
			throw new TransformationException("error found: \n "
					+ report.getErrorMessage());
		}
	}



	private void closeInput(XQExpression expression) {
		try {
			expression.close();
		} catch (XQException e) {
			// A close failure also lands in the report, so it alone makes transform throw.
			report.addToErrorMessage(e);
		}
	}

	/**
	 * Runs one class map's query, stores each record, then recurses for dependent maps; children
	 * always use the full query built from the accumulated grandParentXPath.
	 */
	private void putResourcesOnTheQueue(XQExpression exp, final ClassMap parentMap, String fileQueryPrefix, 
			final XmlAdapterConnectionWrapper connWrapper, final Resource ctx, 
			final Resource grandParentResource, String grandParentXPath, boolean fullXQuery, String parentUri, final Mapping mapping)
					throws XQException, RepositoryException, ParserConfigurationException, SAXException, IOException {

		String query = null;
		if (fullXQuery) 
			query = parentMap.getFullXQuery(fileQueryPrefix, grandParentXPath);
		else
			query = parentMap.getLimitedXQuery(parentUri);
		
		XQResultSequence seq = null;
		ValueFactory targetVFac = connWrapper.getValueFactory();
		// All converters share the static TRANSFORMERS registry; the container resolves which
		// transformer each data index uses.
		final NodeDataConverter conv = new NodeDataConverter(parentMap.getRelativeQueryContainer(), TRANSFORMERS);
		try {
			seq = exp.executeQuery(query);							
			conv.setResourceDataProcessor(new NodeDataConverter.ResourceDataProcessor() {

				@Override
				public void process(NodeData data) throws XQException,
						RepositoryException, ParserConfigurationException,
						SAXException, IOException {
					

					connWrapper.add(parentMap, data, grandParentResource);
					if (parentMap.getDependentClassMapCount()>0) {
						Resource[] parentResources = parentMap.getResourcePattern().getValue(data, variables, targetVFac);
						if (parentResources!=null) {
							for (Resource parentResource : parentResources) {
								String parentXPath;
								if (fullXQuery) {
									// Example: with no grandparent path, node query "item" and
									// position 3, the path becomes "item[3]/".
									parentXPath = (grandParentXPath!=null?grandParentXPath:"") +
											parentMap.getNodeQuery() + "[" + data.getPosition() + "]/";
								} else {
									// The limited query gives no usable position, so the path uses
									// the element's qualified name instead: namespace mapped to
									// prefix "ns" and name "page" gives "ns:page/"; with no
									// namespace or no prefix the bare name is used.
									StringBuilder qname = new StringBuilder();
									if (data.getElementNamespace()!=null && data.getElementNamespace().length()>0) {
										String prefix = mapping.getPrefix(data.getElementNamespace());
										if (prefix!=null && prefix.length()>0)
											qname.append(prefix + ":");
									}
									qname.append(data.getElementName());
									parentXPath = (grandParentXPath!=null?grandParentXPath:"") +
											qname.toString() + "/";
								}
								for (int i=0;i<parentMap.getDependentClassMapCount();i++) {
									ClassMap childMap = parentMap.getDependentClassMap(i);
									putResourcesOnTheQueue(exp, childMap, fileQueryPrefix, connWrapper, ctx, parentResource, parentXPath, 
											true, parentUri, mapping);
								}
							}
						}
					}					
				}
			});
			XQSequence nodes = seq;
			if (parentMap.getDependentClassMapCount() > 0) {
				// the dependent class maps' queries run on the same expression, which closes seq: copy it first
				nodes = seq.getConnection().createSequence(seq);
			}
			// Parsing drives the converter synchronously; each closing 'r' triggers the callback
			// above, including its nested queries, before the next record is read.
			nodes.writeSequenceToSAX(conv);
		} finally {
			closeResultSequence(seq);
		}			
	}

	private void closeResultSequence(XQResultSequence seq) {
		if (seq != null) {
			try {
				seq.close();
			} catch (Exception e) {
				// Close failures are only logged, so unlike query errors they never fail the
				// transformation.
				logger.warn("Couldn't close the result sequence", e);
			}
		}
	}


	/**
	 * Writes the statements for one record; the first delegate map whose element name matches the
	 * record takes over entirely, and if none matches, nothing is written.
	 */
	public void processResourceTakenFromTheQueue(ClassMap map, NodeData data,
			RepositoryConnectionWrapper connWrapper, Resource ctx,
			ValueFactory targetVFac, Resource parentResource)
			throws RepositoryException {
		// in case of delegateClassMaps go deep into the structure
		if (map.getDelegateClassMaps().size() > 0) {
			for (ClassMap cm : map.getDelegateClassMaps()) 
				if (cm.getOnElementName().equals(data.getElementName())) {
					processResourceTakenFromTheQueue(cm, data, connWrapper, ctx,
							targetVFac, parentResource);					
					return;
				}
			return;
		}
		// set the tracked variables
		for (VariableSetter setter : map.getVariableSetters()) {
			// Variables are set before any pattern is evaluated, so this record's own patterns
			// already see the updated values.
			setter.setVariable(data, variables);
		}

		// fromParentProperty
		if (map.getValuePattern() != null && parentResource != null) {
			ValuePattern<Literal> valuePattern = map
					.getValuePattern();
			URI property = map.getFromParentProperty();
			Literal[] vals = valuePattern.getValue(data, variables, targetVFac);
			// Literals are linked to the parent only when the map names a fromParentProperty.
			for (int i = 0; vals != null && property != null && i < vals.length; i++) 
				connWrapper.add(parentResource, property, vals[i], ctx
						);				
		}
		Resource[] sub = (map.getResourcePattern() != null) ? map
				.getResourcePattern().getValue(data, variables, targetVFac)
				: null;

		// link the parent resource to each sub resource
		if (parentResource != null && sub != null) {
			for (int i = 0; i < sub.length; i++)
				connWrapper.add(parentResource, map.getFromParentProperty(), sub[i],
						ctx);
		} 
		// create the property values of the sub resources
		if (sub == null || map.getPropertyPatternCount() == 0)
			return;
		// Every subject, predicate and object combination of a pattern becomes a statement; for
		// example 2 subjects, 1 predicate and 3 objects give up to 6, minus those with a null part
		// or an object whose text is blank.
		for (int p = 0; p < map.getPropertyPatternCount(); p++) {
			ClassMap.PropertyPattern pair = map.getPropertyPattern(p);
			URI[] pred = pair.getPredicate().getValue(data, variables, targetVFac);
			Value[] ob = pair.getObject().getValue(data, variables, targetVFac);
			if (sub == null || pred == null || ob == null || sub.length <= 0 
					|| pred.length <= 0 || ob.length <= 0)
				continue;
			for (int i = 0; i < sub.length; i++)
				for (int j = 0; j < pred.length; j++)
					for (int k = 0; k < ob.length; k++) {
						Resource subject = sub[i];
						URI predicate = pred[j];
						Value object = ob[k];
						if (subject == null || predicate == null
								|| object == null)
							continue;
						if (object.stringValue().trim().length()<=0)
							continue;
						connWrapper.add(subject, predicate, object, ctx);						
					}
		}
	}

	
	/**
	 * Transformer ids accepted in mappings; a data index refers to one of these keys through the
	 * relative query container.
	 */
	private static final Map<String, StringTransformer> TRANSFORMERS = new HashMap<String, StringTransformer>();
	static {
		TRANSFORMERS.put("mediawiki", new MediaWikiMarkupTransformer());
		TRANSFORMERS.put("mwurlify", new MwUrlifyTransformer());
		TRANSFORMERS.put("domain-from-url", new DomainFromUrlTransformer());
	}

}
