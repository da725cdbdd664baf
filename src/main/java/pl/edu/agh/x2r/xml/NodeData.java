package pl.edu.agh.x2r.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of basic data for a node being converted from XML
 * to RDF.
 * 
 * This includes the elements themselves along with their possibly
 * multiple values (duplicating elements in DOM would not work properly,
 * as their content needs to be consumed each time it is added), as well
 * as the position of the parent node.
 * 
 * TODO: add support for the position of the current node as well. It is
 * needed for generating unique identifiers without a risk of collisions
 * (which wouldn't work in the case of relative queries).
 * 
 *
 */
public class NodeData {
	
	private ArrayList<List<String>> data = new ArrayList<List<String>>();
	private long position;
	
	private String elementName;
	
	public NodeData() {
		
	}
	
	public NodeData(String[] s) {
		for (String st : s) {
			List<String> toAdd = new ArrayList<String>();
			toAdd.add(st);
			data.add(toAdd);
		}
	}
		
	/**
	 * Add value of a basic element, i.e. those used in a node_xpath expression.
	 * 
	 * @param i the index of the element available via the referencing variable:
	 * $d1 means <tt>i=1</tt> etc.
	 * @param string the value 
	 */
	public void addData(int i, String string) {
		if (string == null) throw new NullPointerException("String cannot be null");
		if (i > data.size()) {
			for (int j=data.size(); j<i; j++)
				data.add(new ArrayList<String>());
		}
		data.get(i-1).add(string);
	}
	
	/**
	 * Returns the collected data for a given module. </br>
	 * <b>Note:</b> For backward compatibility the module is specified by
	 * (at least virtual) $d variable, i.e. $d1 means i=1, $d2 - i=2 etc.
	 * 
	 * @param i the value of the variable. 
	 * @return
	 */
	public List<String> getData(int i) {
		if (i < 1 || i > data.size()) return null;
		return data.get(i-1);
	}
	
	/**
	 * Returns the number of the collected data modules 
	 * @return number of collected data modules
	 */
	public int getDataCount() {
		return data.size();
	}
	
	public void setPosition(long pos) {
		position = pos;
	}
	
	public long getPosition() {
		return position;
	}
	
	public void clear() {
		data.clear();
		position = -1;
	}
	
	public void setElementName(String string) {
		elementName = string;
	}
	
	public String getElementName() {
		return elementName;
	}
	
	private String namespace;
	
	public String getElementNamespace() {
		return namespace;
	}
	
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
