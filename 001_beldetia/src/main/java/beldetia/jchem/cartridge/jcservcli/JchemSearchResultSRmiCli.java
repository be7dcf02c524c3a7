/*
 * Pages through the hits of a search run on a remote search server found through RmiDirectory. The
 * constructor starts the search and keeps the returned id, and getNextHits and dispose then refer
 * to that id. If a call fails with NoSuchObjectException, the remote reference is looked up again
 * and the call is retried once. Any other remote failure, or a failed lookup, rethrows the
 * original exception.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

public class JchemSearchResultSRmiCli implements TableScan {
    private static JCartLogger logger = JCartLogger.getLogger(JchemSearchResultSRmiCli.class);
    private JchemSearch remoteJcSearch;
    /**
     * Server-side id of this search; every later remote call passes it.
     */
    private Long id;

    public JchemSearchResultSRmiCli(SearchInfo searchInfo) throws UnknownHostException, IOException, Exception {
        this.remoteJcSearch = (JchemSearch)RmiDirectory.instance().getServer("JchemSearchServer");
        try {
            id = remoteJcSearch.searchReturnSearchId(searchInfo);
        } catch (RemoteException re) {
            checkRemoteException(re);
            // The second attempt goes to the freshly looked-up server, and a failure here
            // propagates.
            id = remoteJcSearch.searchReturnSearchId(searchInfo);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed using " + remoteJcSearch);
        }
    }

    @Override
    public void dispose() throws RemoteException {
        try {
            remoteJcSearch.disposeSearch(id);
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public int[] getNextHits() throws RemoteException {
        try {
            return remoteJcSearch.getNextHits(id);
        } catch (RemoteException re) {
            checkRemoteException(re);
            return remoteJcSearch.getNextHits(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Returns normally only when the exception is NoSuchObjectException and reinitialisation
     * succeeded, which tells the caller to retry. Otherwise it throws re.
     */
    private void checkRemoteException(RemoteException re) throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleRemoteException: " + remoteJcSearch + ": " + re.toString());
        }
        if (re instanceof NoSuchObjectException && reInitRemoteJcSearch()) {
            return;
        }
        throw re;
    }
    
    /**
     * Clears the cached remote references before the lookup so that a new reference is fetched.
     * Any failure is printed and reported as false.
     */
    private boolean reInitRemoteJcSearch() {
        if (logger.isInfoEnabled()) {
            logger.info("Trying to reinitialize remoteJcSearch...");
        }
        try {
            RmiDirectory.instance();
            RmiDirectory.clearRemoteRefCache();
            remoteJcSearch = (JchemSearch)RmiDirectory.instance().getServer("JchemSearchServer");
            if (logger.isInfoEnabled()) {
                logger.info("remoteJcSearch reinitialized.");
            }
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long getMemoryUsage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long getSearchId() throws RemoteException {
        return id;
    }
}
