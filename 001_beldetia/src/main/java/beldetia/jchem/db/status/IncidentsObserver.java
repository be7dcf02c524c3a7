package beldetia.jchem.db.status;

/**
 * Receives the incidents (errors that need not stop the work) of an operation.
 *
 * @param <T> the incident set of the operation, e.g. the search incidents
 */
public interface IncidentsObserver<T> {

    /**
     * Returns the incident set through which the operation reports.
     */
    T getIncidentsSet();
}
