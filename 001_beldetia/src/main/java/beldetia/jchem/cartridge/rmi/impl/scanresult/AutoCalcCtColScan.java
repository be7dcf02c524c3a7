package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Evaluates a Chemical Terms predicate on the column where the index keeps
 * the values of the expression, instead of calculating them.
 */
public class AutoCalcCtColScan extends TableScanBaseImpl {

    private final int resultChunkSize;
    private Connection conn;
    private PreparedStatement ps;
    private ResultSet rs;
    private boolean returnedAny;

    public AutoCalcCtColScan(int resultChunkSize, EvalChemTermInfo evalInfo, String ctColName) throws Exception {
        super(evalInfo, "Evaluation on " + evalInfo.getIndexTableQName() + "." + ctColName);
        this.resultChunkSize = resultChunkSize;
        CardinalPredicat cp = new CardinalPredicat(evalInfo.getPredicateInfo());
        StringBuilder sql = new StringBuilder("SELECT cd_id FROM " + evalInfo.getIndexTableQName() + " WHERE "
                + ctColName + " IS NOT NULL");
        if (!Double.isNaN(cp.start)) {
            sql.append(" AND ").append(ctColName).append(cp.includeStart ? " >= ?" : " > ?");
        }
        if (!Double.isNaN(cp.stop)) {
            sql.append(" AND ").append(ctColName).append(cp.includeStop ? " <= ?" : " < ?");
        }
        try {
            conn = JCartConnectionManager.getInstance().getConnection(evalInfo.getSessionInfo());
            ps = conn.prepareStatement(sql.toString());
            int ix = 1;
            if (!Double.isNaN(cp.start)) {
                ps.setDouble(ix++, cp.start);
            }
            if (!Double.isNaN(cp.stop)) {
                ps.setDouble(ix++, cp.stop);
            }
            rs = ps.executeQuery();
        } catch (Exception e) {
            close();
            super.dispose();
            throw e;
        }
    }

    @Override
    public synchronized int[] getNextHits() throws RemoteException {
        touch();
        if (rs == null) {
            return null;
        }
        try {
            int[] hits = new int[Math.min(resultChunkSize, 1024)];
            int count = 0;
            while (count < resultChunkSize && rs.next()) {
                if (count == hits.length) {
                    hits = Arrays.copyOf(hits, (int) Math.min((long) resultChunkSize, 2L * hits.length));
                }
                hits[count++] = rs.getInt(1);
            }
            if (count < resultChunkSize) {
                close();
                if (count == 0 && returnedAny) {
                    return null;
                }
            }
            returnedAny = true;
            return Arrays.copyOf(hits, count);
        } catch (SQLException e) {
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
