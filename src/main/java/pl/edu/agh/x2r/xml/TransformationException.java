package pl.edu.agh.x2r.xml;

/**
 * An Exception thrown during the process of transforming xml data to rdf format
 * 
 * 
 */
public class TransformationException extends Exception {

	private static final long serialVersionUID = 6952544355144192034L;

	/**
	 * Constructor accepting String cause
	 * @param cause
	 */
	public TransformationException(String cause) {
		super(cause);
	}
}
