package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.DatabaseTools;
import beldetia.util.hitfinder.HitFinderController;
import beldetia.util.hitfinder.HitFinderFactory;
import beldetia.util.hitfinder.HitFinderInput;
import beldetia.util.hitfinder.HitFinderInputProducer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a hit finder (a Chemical Terms expression or a user defined
 * function) on every structure of the indexed table, in parallel, and hands
 * out the cd_id values of the hits in chunks.
 */
public class EvaluatorScan extends TableScanBaseImpl {

    private final int resultChunkSize;
    private Connection conn;
    private PreparedStatement ps;
    private ResultSet rs;
    private HitFinderController<String> controller;
    private boolean finished;
    private boolean returnedAny;

    public EvaluatorScan(TableScanInfo scanInfo, HitFinderFactory<String> hitFinderFactory, int resultChunkSize)
            throws Exception {
        super(scanInfo, "Evaluation on " + scanInfo.getIndexTableQName());
        this.resultChunkSize = resultChunkSize;
        try {
            conn = JCartConnectionManager.getInstance().getConnection(scanInfo.getSessionInfo());
            ps = conn.prepareStatement(getStructureSql(scanInfo));
            rs = ps.executeQuery();
            HitFinderInputProducer<String> producer = new HitFinderInputProducer<String>() {
                @Override
                public HitFinderInput<String> getNextInput() throws Exception {
                    if (rs == null || !rs.next()) {
                        return null;
                    }
                    byte[] structure = DatabaseTools.readBytes(rs, 2);
                    return new HitFinderInput<String>(rs.getInt(1),
                            structure == null ? null : new String(structure, "US-ASCII"));
                }
            };
            controller = new HitFinderController<String>(
                    getThreadCount(scanInfo, JccConfig.getInstance().getJcSearchThreadsPerCall()), producer,
                    hitFinderFactory);
            controller.start();
        } catch (Exception e) {
            close();
            super.dispose();
            throw e;
        }
    }

    /**
     * The cd_id and structure of every row: from a JChem structure table
     * itself, for an index table from the indexed column joined by rowid.
     */
    static String getStructureSql(TableScanInfo scanInfo) {
        if (scanInfo.isJchemTable()) {
            return "SELECT cd_id, cd_structure FROM " + scanInfo.getIndexTableQName();
        }
        return "SELECT i.cd_id, b." + scanInfo.getIndexedColumn() + " FROM " + scanInfo.getIndexTableQName()
                + " i, " + scanInfo.getBaseSchemaName() + "." + scanInfo.getBaseTableName() + " b WHERE i.rid = b.rowid";
    }

    @Override
    public synchronized int[] getNextHits() throws RemoteException {
        touch();
        if (finished) {
            return null;
        }
        try {
            int[] hits = controller.getAvailableNewHits(resultChunkSize);
            if (hits.length < resultChunkSize) {
                finished = true;
                if (hits.length == 0 && returnedAny) {
                    return null;
                }
            }
            returnedAny = true;
            return hits;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    private void close() throws SQLException {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } finally {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        }
    }

    @Override
    public synchronized void dispose() throws Exception {
        try {
            if (controller != null) {
                controller.cancel();
            }
            close();
        } finally {
            super.dispose();
        }
    }

    @Override
    public Long getMemoryUsage() throws Exception {
        return null;
    }
}
