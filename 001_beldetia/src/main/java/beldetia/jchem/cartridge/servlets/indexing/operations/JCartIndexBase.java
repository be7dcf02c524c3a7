/*
 * Base for indexing tasks run as remote tasks; the constructor passes the request's session info,
 * user-assigned id, description and timeout to RemoteTask. executeSynch opens a connection from
 * the request, builds the session and metadata helpers on it, and runs the subclass payload. On
 * success it closes the connection and calls endSynch, which disposes the task unless overridden.
 * On failure it rolls back, closes, ends, and rethrows.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.RemoteTask;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class JCartIndexBase extends RemoteTask {

    private static final Logger logger = Logger.getLogger(JCartIndexBase.class.getName());

    protected IndexingInfo ii;

    protected JcMetaDataFunctions metaData;
    protected ConnectionHandler ch;
    protected DbSession dbSession;
    protected JCartIndexDescriptor idxDesc;

    public JCartIndexBase( IndexingInfo ii ) throws IOException {
        super(ii.getSessionInfo(), ii.getUserAssignedId(), ii.toString(), getIndexResultTimeout(ii));
        this.ii = ii;
    }

    @Override
    public Long getMemoryUsage() throws Exception {
        // No memory usage is reported for indexing tasks.
        return null;
    }

    public static int getIndexResultTimeout(IndexingInfo indexingInfo) {
        // Returns -1 whatever the argument; the constructor passes this to RemoteTask.
        return -1;
    }

    /**
     * Subclasses may override to keep the task alive after a run; by default each run ends with
     * dispose().
     */
    protected void endSynch() throws Exception {
        dispose();
    }

    public void executeSynch() throws Exception {
        ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            this.dbSession = new ClientSideSession(ch.getConnection());
            this.metaData = new JcMetaDataFunctions(this.dbSession);
            executePayLoad();
            // No commit is issued here; the connection is closed once the payload returns.
            ch.close();
            endSynch();
        } catch (Throwable t) {
            try {
                // The inner finally closes and ends the task even when rollback throws, and a
                // SQLException from these steps is only logged so t is rethrown.
                try {
                    ch.getConnection().rollback();
                } finally {
                    ch.close();
                    endSynch();
                }
            } catch (SQLException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", e);
                }
            }
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Loaded on first call and cached; it reads dbSession, so it is valid only after executeSynch
     * has set it.
     */
    protected JCartIndexDescriptor getIndexDescriptor() throws Exception {
        if (this.idxDesc == null)
            this.idxDesc = JCartIndexDescriptor.get(this.dbSession, ii);
        return this.idxDesc;
    }

    protected abstract void executePayLoad() throws Exception;
}
