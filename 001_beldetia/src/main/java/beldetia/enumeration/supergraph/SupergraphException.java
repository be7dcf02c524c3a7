package beldetia.enumeration.supergraph;

/**
 * Thrown when the supergraph of a Markush structure cannot be built.
 */
public class SupergraphException extends Exception {

    public SupergraphException(String message) {
        super(message);
    }

    public SupergraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
