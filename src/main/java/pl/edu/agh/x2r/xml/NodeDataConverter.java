/*
 * Converts a SAX stream of flat result elements into NodeData records and hands each finished
 * record to a ResourceDataProcessor. Elements are recognised only by the first letter of their
 * qualified name: 'r' opens a record, 'd' plus a number selects a data index, 'p', 'e' and 'n'
 * carry position, element name and namespace text, and 's' carries a value. The callbacks share
 * mutable state (current record, index, value buffer, flags), so the stream must nest 's' inside
 * 'd' inside 'r' for values to be stored. When an 'r' element closes, the record goes to the
 * processor if one is set.
 */
package pl.edu.agh.x2r.xml;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xquery.XQException;

import org.openrdf.repository.RepositoryException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.edu.agh.x2r.xml.mapping.RelativeXPathExpressionsContainer;
import pl.edu.agh.x2r.xml.transformers.StringTransformer;

/**
 * SAX handler for converting a node
 * 
 *
 */
public class NodeDataConverter extends DefaultHandler {
	
	public interface ResourceDataProcessor {
		void process(NodeData data) 
			throws XQException, RepositoryException, ParserConfigurationException, SAXException, IOException;
	}

	/**
	 * Receives each completed record when its 'r' element closes; when null, records are only
	 * built and the last one is available through getData.
	 */
	private ResourceDataProcessor processor;
	
	/**
	 * Maps a transformer id, as returned by the container for a data index, to the transformer
	 * applied to that index's value.
	 */
	private Map<String, StringTransformer> transformers;
	private RelativeXPathExpressionsContainer container;
	
	private NodeData data;
	/**
	 * Data index taken from the enclosing 'd' name, for example 3 for "d3"; -1 means no index, and
	 * an 's' value closing in that state is dropped.
	 */
	private int currentElement = -1;
	private StringBuilder currentValueBuilder;
	
	private boolean inPosition = false;
	private boolean inS = false;
	/**
	 * Depth of elements inside the current 's', counting the 's' itself as 1, so only the closing
	 * tag that brings it back to 0 ends the value.
	 */
	private int inSLevel = 0;
	private boolean inElement = false;
	private boolean inNamespace = false;
	
	
	public NodeDataConverter(RelativeXPathExpressionsContainer container,
			Map<String, StringTransformer> transformers) {
		
		this.container = container;
		this.transformers = transformers;
	}
	
	public void setResourceDataProcessor(ResourceDataProcessor proc) {
		this.processor = proc;
	}
	
	public NodeData getData() {
		return data;
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
			throws SAXException {
				
		try {
		// Any element nested in a value is flattened to a space and skipped by the name dispatch
		// below.
		if (inS) {
			currentValueBuilder.append(' ');
			inSLevel ++;
			return;
		}
		char first = name.charAt(0);
		if (first=='r') {
			currentElement = -1;
			data = new NodeData();
		} else if (first=='d') {
			currentElement = Integer.parseInt(name.substring(1));
		} else if (first=='p') {
			inPosition = true;
		} else if (first=='e') {
			inElement = true;
		} else if (first=='n') {
			inNamespace = true;
		} else if (first=='s') {
			// A fresh buffer per 's' ensures values of different indexes never mix.
			currentValueBuilder = new StringBuilder();
			inS = true;
			inSLevel = 1;
		}
		} catch (NumberFormatException nfe) {
			// data elements without a numeric index are ignored
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Example: for <s>a<b>x</b>c</s>, the start and end of b each append a space, giving "a x
		// c", which trimming later leaves unchanged.
		if (inS) {
			inSLevel --;
			if (inSLevel>0) {
				currentValueBuilder.append(' ');
				return;
			}
		}
		char first = name.charAt(0);
		if (first=='d') {
			currentElement = -1;
			currentValueBuilder = null;
		} else if (first=='p') {
			inPosition = false;
		} else if (first=='e') {
			inElement = false;
		} else if (first=='n') {
			inNamespace = false;
		} else if (first=='s') {
			// The value is stored under the index of the enclosing 'd', after transformation and
			// trimming.
			if (currentElement != -1) {
				String currentValue = transformCurrentValue();
				data.addData(currentElement, currentValue);
			}
			currentValueBuilder = null;
			inS = false;
		} else if (first=='r' && processor!=null) {
			try {
				// Processor failures are wrapped in SAXException, the only checked type a SAX
				// callback may throw, which aborts the parse.
				processor.process(data);
			} catch (Exception ex) {
				throw new SAXException(ex);
			}
		}
	}
	
	/**
	 * Chooses the transformer registered by the container for the current index; when either map
	 * is absent or no id is registered, the raw text is kept, and the result is always trimmed.
	 */
	private String transformCurrentValue() {
		String res = null;
		if (transformers!=null && container != null) {
			String transformerId = container.getTransformer(currentElement);
			if (transformerId==null) 
				res = currentValueBuilder.toString();
			else {
				StringTransformer t = transformers.get(transformerId);
				res = t.transform(currentValueBuilder.toString());
			}
		} else
			res = currentValueBuilder.toString();
		if (res!=null) res = res.trim();
		return res;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inPosition) {
			// Text may arrive in several chunks, so the current position's text form plus the new
			// chunk is reparsed, accumulating digits.
			data.setPosition(Long.parseLong(data.getPosition() + new String(ch, start, length)));
		} else if (inElement) {
			String name = data.getElementName();
			if (name==null) name = "";
			data.setElementName(name + new String(ch, start, length));
		} else if (inNamespace) {
			String ns = data.getElementNamespace();
			if (ns==null) ns = "";
			ns += new String(ch, start, length);
			data.setNamespace(ns);
		} else if (inS) {
			currentValueBuilder.append(ch, start, length);
		}
	}
}
