package beldetia.jchem.db;

/**
 * Thrown when a database search cannot be performed, e.g. the structure table
 * is obsolete or the search options do not fit the table.
 */
public class DatabaseSearchException extends Exception {

    public DatabaseSearchException(String message) {
        super(message);
    }

    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
