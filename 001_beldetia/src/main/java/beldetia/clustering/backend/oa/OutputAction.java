package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Something done with the result of a clustering, configured by its
 * parameter text: writing the clusters, the clustered structures or
 * statistics.
 */
public abstract class OutputAction {

    protected final String param;
    protected Clustor clustor;

    protected OutputAction(String param) {
        this.param = (param == null) ? "" : param;
    }

    /** The name of the action. */
    public abstract String getShortName();

    /**
     * Tells the input settings what the action needs (e.g. the structures).
     */
    public void setupFF(FormatFactory ff) {
    }

    /** Tells the action the clustering method chosen. */
    public void setupClustor(Clustor c) {
        this.clustor = c;
    }

    /**
     * Does the action.
     *
     * @throws IOException if the output cannot be written
     */
    public abstract void perform(Clustor c, VLog vlog) throws IOException;

    /**
     * Opens an output location: "-" is the standard output (not closed
     * after use), anything else a file.
     */
    protected static OutputStream open(String location) throws IOException {
        if (location == null || location.equals("-") || location.length() == 0) {
            return new java.io.FilterOutputStream(System.out) {
                @Override
                public void close() throws IOException {
                    flush();
                }
            };
        }
        return new FileOutputStream(location);
    }

    @Override
    public String toString() {
        return getShortName() + (param.length() > 0 ? ":" + param : "");
    }
}
