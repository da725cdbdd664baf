package pl.edu.agh.x2r.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.NodeFactory;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import nux.xom.xquery.StreamingPathFilter;
import nux.xom.xquery.StreamingTransform;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Translates a stream of XML data to a sequence of NU.XOM elements. 
 * <br />
 * Useful for better scalability during processing XML files.  
 * 
 */
public class StreamToElementSequenceTranslator {
	
	
	
	/**
	 * This exception is used to wrap exceptions from ElementProcessor processing
	 * 
	 */
	public static class ElementProcessorException extends RuntimeException {
		private static final long serialVersionUID = -1137539138424788813L;

		public ElementProcessorException() {
			super();
		}

		public ElementProcessorException(String message, Throwable cause) {
			super(message, cause);
		}

		public ElementProcessorException(String message) {
			super(message);
		}

		public ElementProcessorException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * Interface used to process elements during traversing the stream of XML data.
	 * 
	 */
	public static interface ElementProcessor {
		
		/**
		 * Processes elements of XML data stream given by some xpath expression. 
		 * 
		 * @param element element selected by the xpath expression to process
		 * 
		 * @throws ElementProcessorException thrown on an exception from processing. This may not interrupts processing XML stream.
		 */
		void process(Element element) throws ElementProcessorException;

	}
	
	private String xpath;
	private ElementProcessor proc;	
	private Map<String, String> prefixes;

	/**
	 * Creates new instance of translator with given xpath query, element processor and prefixes definition. 
	 * 
	 * @param xpath xpath expression for which element set will be processed
	 * @param proc element processor for processing the result of xpath expression
	 * @param namespacePrefixes namespace prefixes to be used by xpath expression
	 */
	public StreamToElementSequenceTranslator(String xpath, ElementProcessor proc, Map<String, String> namespacePrefixes) {
		this.xpath = xpath;
		this.proc = proc;
		this.prefixes = namespacePrefixes;
	}

	/**
	 * Translates (parses) given InputStream with raw XML data.
	 * 
	 * @param is stream of XML data
	 * @throws ValidityException
	 * @throws ParsingException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public void translateToElementSequence(InputStream is) 
			throws ValidityException, ParsingException, IOException, ParserConfigurationException, SAXException { 
		Nodes NONE = new Nodes();  //for better performance do not copy/move found elements
		StreamingTransform tr = new StreamingTransform() {
		    public Nodes transform(Element element) {
		    	proc.process(element);
		        return NONE;
		    }
		};		
		StreamingPathFilter fltr = new StreamingPathFilter(xpath, prefixes);
		NodeFactory f = fltr.createNodeFactory(null, tr);

		SAXParserFactory fac = SAXParserFactory.newInstance();
		SAXParser p = fac.newSAXParser();

		XMLReader r = p.getXMLReader();
		r.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE); 
		r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
		// do not resolve external entities
		r.setFeature("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
		r.setFeature("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
		
		Builder builder = new Builder(r, false, f);
		builder.build(is);
	}
	
	
	
	
}
