/*
 * Unchecked exception that the dump code throws for missing or invalid parameters and for
 * connection setup failures.
 */
package pl.edu.agh.x2r;

public class DumpParameterException extends RuntimeException {

    private static final long serialVersionUID = -7836680827731895714L;

    public DumpParameterException(String string) {
	super(string);
    }

}
