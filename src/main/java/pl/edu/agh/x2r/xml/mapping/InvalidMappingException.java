package pl.edu.agh.x2r.xml.mapping;

/**
 * Thrown when the mapping can't be read or doesn't describe a valid transformation.
 */
public class InvalidMappingException extends Exception {

    private static final long serialVersionUID = -2870145927456218312L;

    public InvalidMappingException(String message) {
        super(message);
    }

    public InvalidMappingException(String message, Throwable cause) {
        super(message, cause);
    }

}
