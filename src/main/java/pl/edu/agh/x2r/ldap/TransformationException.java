/*
 * Checked exception that TransformationEngine throws, carrying the report's collected error
 * message.
 */
package pl.edu.agh.x2r.ldap;

public class TransformationException extends Exception
{
	private static final long serialVersionUID = 6162841691146929466L;

	public TransformationException(Throwable cause) {
		super(cause);
	}

	public TransformationException(String errorMessage) {
		super(errorMessage);
	}

}
