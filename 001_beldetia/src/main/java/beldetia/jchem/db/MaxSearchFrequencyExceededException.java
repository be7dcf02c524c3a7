package beldetia.jchem.db;

/**
 * Thrown when more searches are started in a minute than the licence or the
 * registration code of the database allows.
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {

    public MaxSearchFrequencyExceededException() {
        super("Maximum number of searches per minute exceeded.");
    }
}
