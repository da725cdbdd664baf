/*
 * Checked exception that carries only a message, with no cause constructor.
 */
package pl.edu.agh.x2r.ldap.mapping;

public class InvalidMappingException extends Exception {

	private static final long serialVersionUID = 4213506279361745528L;

	public InvalidMappingException(String message) {
		super(message);
	}

}
