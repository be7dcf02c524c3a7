package beldetia.jchem.db.status.incidentsets;

/**
 * The incidents a database search reports.
 */
public interface JCSIncidents {

    /** An exception nobody expected, e.g. a failed query or fetch. */
    interface UnexpectedExceptionIncident {
        void report(Exception e);
    }

    /** The query could not be matched against a target structure. */
    interface QTCErrorIncident {
        /**
         * @param query the query in a text format, or an empty string
         * @param e the error
         * @param hitId the id of the hit, or -1
         * @param candidateId the cd_id of the target
         */
        void report(String query, Exception e, int hitId, int candidateId);
    }

    /** A target structure could not be loaded. */
    interface StructureLoadErrorIncident {
        void report(int candidateId, Exception e);
    }

    UnexpectedExceptionIncident getUnexpectedExceptionIncident();

    QTCErrorIncident getQTCErrorIncident();

    StructureLoadErrorIncident getStructureLoadErrorIncident();
}
