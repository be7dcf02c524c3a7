package beldetia.jchem.db;

/**
 * Thrown when a property needed for a database operation (table name,
 * connection, structure) has not been set.
 */
public class PropertyNotSetException extends Exception {

    public PropertyNotSetException(String message) {
        super(message);
    }
}
