package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;

import java.util.ArrayList;

/**
 * Reads service endpoint URLs from the master properties MASTER_PROPERTY_KEY.1, .2, ... and hands
 * out the first one whose status is set.
 */
public class ServiceEndPointLocator {

    /** This string defines the name of the Master Configuration property
     * holding the service endpoint URLs. */
    public static final String MASTER_PROPERTY_KEY
        = "jchem.service.endPoint.url";
    

    /** singleton */
    private static ServiceEndPointLocator instance;

    //**************************//
    // instance-level variables //
    //**************************//

    /** cached DbSession */
    private DbSession dbSession;

    /** The JChem Cartridge owner's schema. */
    private String jcartOwnerSchema;

    /** The cache of the ServiceEndPoints read so far. */
    private ArrayList srvEndPointCache = new ArrayList();

    /** Interval in ms after which the endpoints are read again. */
    private long endPointsRefreshIval = 60 * 10 * 1000;

    /** Time of the last reading of the endpoints in the getEndpoint method. */
    private long lastCall = 0;

    public ServiceEndPointLocator(final DbSession dbSession) throws Exception {
        this.dbSession = dbSession;

        this.jcartOwnerSchema = dbSession.getJccOwner();
    }

    private void readServiceEndPoints() throws Exception {
        // Indices start at 1 and reading stops at the first index with no property, so a gap ends
        // the list.
        srvEndPointCache.clear();
        for (int ix = 1; ix < Integer.MAX_VALUE; ix++) {
            final String endPoint = readServiceEndPoint(ix);
            if (endPoint == null) {
                return;
            }

            srvEndPointCache.add(new ServiceEndPoint(endPoint));
        }
    }

    /** Reads out a single endpoint of ordinal index ix. */
    private String readServiceEndPoint(final int ix) throws Exception {
        return (new JcMetaDataFunctions(dbSession)).getMasterProperty(
            jcartOwnerSchema, MASTER_PROPERTY_KEY + "." + ix
        );
    }

    public ServiceEndPoint getEndPoint() throws Exception {
        final long now = System.currentTimeMillis();
        // lastCall starts at 0, so the first call always reads. The 10-minute interval (600000 ms)
        // is counted from the previous read.
        if (now - lastCall >= endPointsRefreshIval) {
            readServiceEndPoints();
            lastCall = now;
        }

        ServiceEndPoint endPoint = null;

        for (int ix = 0; ix < srvEndPointCache.size(); ix++) {
            endPoint = (ServiceEndPoint) srvEndPointCache.get(ix);

            // The first cached endpoint with isStatus() true wins; null when none has it.
            if (endPoint.isStatus()) {
                return endPoint;
            }

        }

        return null;
    }

    /**
     * Returns the very first endpoint from the endpoints cache.
     *
     * @return The first endpoint as it is.
     */
    public ServiceEndPoint fallback() {
        // Ignores status; throws IndexOutOfBoundsException when nothing has been read yet.
        return (ServiceEndPoint) srvEndPointCache.get(0);
    }

    //////////////////////
    // singleton access //
    //////////////////////

    public static ServiceEndPointLocator getInstance(DbSession dbSession) {
        // Only the first call's dbSession is used; later arguments are ignored once the instance
        // exists.
        if (instance == null) {
            try {
                instance = new ServiceEndPointLocator(dbSession);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }

        return instance;
    }

}
