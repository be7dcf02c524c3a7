package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the incidents of a database search so that the caller can list
 * them after the search. At most {@link #MAX_STORED} incidents of each kind are
 * kept; all of them are counted.
 */
public class JCSObserver implements IncidentsObserver<JCSIncidents> {

    /** Number of incidents of one kind that are kept. */
    public static final int MAX_STORED = 100;

    /** A query-target comparison error. */
    public static class QTE {
        private final String query;
        private final Exception exception;
        private final int hitId;
        private final int cdid;

        QTE(String query, Exception exception, int hitId, int cdid) {
            this.query = query;
            this.exception = exception;
            this.hitId = hitId;
            this.cdid = cdid;
        }

        public String getQueryAsString() {
            return query;
        }

        public Exception getException() {
            return exception;
        }

        public int getHitId() {
            return hitId;
        }

        public int getCDID() {
            return cdid;
        }

        @Override
        public String toString() {
            return "cd_id " + cdid + ": " + exception;
        }
    }

    /** A structure that could not be loaded. */
    public static class IDE {
        private final int cdid;
        private final Exception exception;

        IDE(int cdid, Exception exception) {
            this.cdid = cdid;
            this.exception = exception;
        }

        public int getCDID() {
            return cdid;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "cd_id " + cdid + ": " + exception;
        }
    }

    /** A database error. */
    public static class EM {
        private final Exception exception;

        EM(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return String.valueOf(exception);
        }
    }

    private final List<QTE> qtErrors = new ArrayList<QTE>();
    private final List<IDE> loadErrors = new ArrayList<IDE>();
    private final List<EM> dbErrors = new ArrayList<EM>();
    private final List<Exception> unexpectedErrors = new ArrayList<Exception>();
    private int reported = 0;

    private final JCSIncidents incidents = new JCSIncidents() {
        public UnexpectedExceptionIncident getUnexpectedExceptionIncident() {
            return new UnexpectedExceptionIncident() {
                public void report(Exception e) {
                    synchronized (JCSObserver.this) {
                        reported++;
                        if (unexpectedErrors.size() < MAX_STORED) {
                            unexpectedErrors.add(e);
                        }
                    }
                }
            };
        }

        public QTCErrorIncident getQTCErrorIncident() {
            return new QTCErrorIncident() {
                public void report(String query, Exception e, int hitId, int candidateId) {
                    synchronized (JCSObserver.this) {
                        reported++;
                        if (qtErrors.size() < MAX_STORED) {
                            qtErrors.add(new QTE(query, e, hitId, candidateId));
                        }
                    }
                }
            };
        }

        public StructureLoadErrorIncident getStructureLoadErrorIncident() {
            return new StructureLoadErrorIncident() {
                public void report(int candidateId, Exception e) {
                    synchronized (JCSObserver.this) {
                        reported++;
                        if (loadErrors.size() < MAX_STORED) {
                            loadErrors.add(new IDE(candidateId, e));
                        }
                    }
                }
            };
        }
    };

    @Override
    public JCSIncidents getIncidentsSet() {
        return incidents;
    }

    public synchronized int getStoredQTErrorCount() {
        return qtErrors.size();
    }

    public synchronized QTE getStoredQTError(int ix) {
        return qtErrors.get(ix);
    }

    public synchronized int getStoredStructureLoadErrorCount() {
        return loadErrors.size();
    }

    public synchronized IDE getStoredStructurLoadError(int ix) {
        return loadErrors.get(ix);
    }

    public synchronized int getStoredDBErrorCount() {
        return dbErrors.size();
    }

    public synchronized EM getStoredDBError(int ix) {
        return dbErrors.get(ix);
    }

    public synchronized int getStoredUnexpectedErrorCount() {
        return unexpectedErrors.size();
    }

    public synchronized Exception getStoredUnexpectedError(int ix) {
        return unexpectedErrors.get(ix);
    }

    /** Number of all reported incidents, stored or not. */
    public synchronized int getReportedErrorCount() {
        return reported;
    }

    /**
     * Describes the incidents.
     *
     * @param verbosity 0 or less gives only the counts, 1 adds one line per
     * stored incident, 2 or more adds the stack traces
     */
    public synchronized String toString(int verbosity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Reported incidents: ").append(reported).append('\n');
        appendList(sb, "Query-target comparison errors", qtErrors, verbosity);
        appendList(sb, "Structure loading errors", loadErrors, verbosity);
        appendList(sb, "Database errors", dbErrors, verbosity);
        appendList(sb, "Unexpected errors", unexpectedErrors, verbosity);
        return sb.toString();
    }

    private static void appendList(StringBuilder sb, String title, List<?> list, int verbosity) {
        sb.append(title).append(": ").append(list.size()).append('\n');
        if (verbosity < 1) {
            return;
        }
        for (Object o : list) {
            sb.append("  ").append(o).append('\n');
            Exception e = (o instanceof Exception) ? (Exception) o
                    : (o instanceof QTE) ? ((QTE) o).getException()
                    : (o instanceof IDE) ? ((IDE) o).getException()
                    : ((EM) o).getException();
            if (verbosity >= 2 && e != null) {
                for (StackTraceElement st : e.getStackTrace()) {
                    sb.append("    at ").append(st).append('\n');
                }
            }
        }
    }

    @Override
    public String toString() {
        return toString(0);
    }
}
