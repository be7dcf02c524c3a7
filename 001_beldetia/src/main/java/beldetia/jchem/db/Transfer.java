package beldetia.jchem.db;

/**
 * A transfer of structures between a file and a table that runs on its own
 * thread and can be watched and canceled from another one.
 */
public interface Transfer {

    /** Whether the transfer has ended (successfully or not). */
    boolean isFinished();

    /** The error that ended the transfer, or null. */
    String getErrorMessage();

    /** A short description of the progress. */
    String getNote();

    /** The number of structures processed, -1 before the start. */
    long getProgress();

    /** Asks the transfer to stop. */
    void cancel();
}
