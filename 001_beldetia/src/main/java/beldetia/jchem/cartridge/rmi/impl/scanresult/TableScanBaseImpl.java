package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.RemoteTask;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;

import java.io.IOException;

/**
 * A scan of a structure or index table run in the JChem Server on behalf of a
 * database session: a remote task whose hits (cd_id values) the client pulls
 * in chunks.
 */
public abstract class TableScanBaseImpl extends RemoteTask implements TableScan {

    protected final TableScanInfo scanInfo;

    protected TableScanBaseImpl(TableScanInfo scanInfo, String description) throws IOException {
        super(scanInfo.getSessionInfo(), scanInfo.getUserAssignedId(), description);
        this.scanInfo = scanInfo;
    }

    /**
     * The thread count asked for by the scan, or the default when it asks for none.
     */
    public static int getThreadCount(TableScanInfo scanInfo, int defaultThreadCount) {
        return scanInfo.getThreadCount() > 0 ? scanInfo.getThreadCount() : defaultThreadCount;
    }

    /**
     * Tells whether an operator value satisfies the predicate of the scan
     * (bounds with their inclusion flags; a missing bound is NaN).
     * Non-numeric values are compared as "true" = 1 and "false" = 0.
     */
    public static boolean satisfies(PredicateInfo predicateInfo, String value) {
        if (value == null) {
            return false;
        }
        double v;
        String s = value.trim();
        if (s.equalsIgnoreCase("true")) {
            v = 1;
        } else if (s.equalsIgnoreCase("false")) {
            v = 0;
        } else {
            try {
                v = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        CardinalPredicat cp = new CardinalPredicat(predicateInfo);
        boolean aboveStart = Double.isNaN(cp.start) || v > cp.start || (cp.includeStart && v == cp.start);
        boolean belowStop = Double.isNaN(cp.stop) || v < cp.stop || (cp.includeStop && v == cp.stop);
        return aboveStart && belowStop;
    }

    @Override
    public Long getSearchId() {
        return Long.valueOf(getId());
    }
}
