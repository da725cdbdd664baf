/*
 * Unchecked exception that SesameUtil throws when a lookup finds no value, several values or a
 * non-URI value.
 */
package pl.edu.agh.x2r.xml.util;

public class SesameUtilException extends RuntimeException {

	private static final long serialVersionUID = 3745881935443855208L;

	public SesameUtilException(String msg) {
		super(msg);
	}

}
