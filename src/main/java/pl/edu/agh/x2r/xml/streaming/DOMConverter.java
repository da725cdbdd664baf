package pl.edu.agh.x2r.xml.streaming;

import nu.xom.Document;
import nu.xom.Element;

/**
 * Converts the XOM elements taken from the stream into DOM nodes, which Saxon's XQJ can query.
 */
class DOMConverter {

	/**
	 * @param element XOM element, left as it is
	 * @param document DOM document that the result will belong to
	 * @return a DOM copy of the element, owned by the document
	 */
	static org.w3c.dom.Node convert(Element element, org.w3c.dom.Document document) {
		org.w3c.dom.Document converted = nu.xom.converters.DOMConverter.convert(
				new Document((Element) element.copy()), document.getImplementation());
		return document.adoptNode(converted.getDocumentElement());
	}
}
