/*
 * Builds the server-side TableScan for a scan request, picking a strategy from the request's
 * runtime type. For an EvalChemTermInfo request it first asks ChemTermColSupport, over a
 * connection from the shared JCartConnectionManager, for a column name. If one comes back the scan
 * reads that column; otherwise each row is evaluated with an EvalHitFinder. A UserDefFuncInfo
 * request is evaluated with a UserDefFuncHitFinder. getHitCount reuses scan and counts the first
 * chunk of hits.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.AutoCalcCtColScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvalHitFinder;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluatorScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.UserDefFuncHitFinder;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.hitfinder.HitFinder;
import beldetia.util.hitfinder.HitFinderFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.logging.Logger;

/**
 * Implements the EvalTableScanner interface.
 */
public class EvalTableScannerImpl implements EvalTableScanner {
    /**
     * Named after the EvalTableScanner interface, not this class, so logging settings for that
     * name apply here.
     */
    static Logger logger = Logger.getLogger(EvalTableScanner.class.getName());

    @Override
    public TableScan scan(final TableScanInfo scanInfo, final int resultChunkSize)
            throws RemoteException {
        try {
            TableScan r = null;
            // A scanInfo that is neither EvalChemTermInfo nor UserDefFuncInfo leaves r null, and
            // scan returns null.
            if (scanInfo instanceof EvalChemTermInfo) {
                final EvalChemTermInfo evalInfo = (EvalChemTermInfo) scanInfo;
                final String ctColName = getAutoCalcCtColName(evalInfo);
                if (ctColName == null) {
                    // EvaluatorScan gets a factory rather than a ready hit finder, so it creates
                    // hit finders itself; the final local evalInfo is captured for that.
                    r = new EvaluatorScan(evalInfo, new HitFinderFactory<String>() {
                        @Override
                        public HitFinder<String> createHitFinder() throws ParseException {
                            return new EvalHitFinder(evalInfo);
                        }
                    }, resultChunkSize);
                } else {
                    // Used only when ChemTermColSupport reported a column; the scan gets that
                    // column name along with the request.
                    r = new AutoCalcCtColScan(resultChunkSize, evalInfo, ctColName);
                }
            } else if (scanInfo instanceof UserDefFuncInfo) {
                final UserDefFuncInfo userDefFuncInfo = (UserDefFuncInfo) scanInfo;
                r = new EvaluatorScan(userDefFuncInfo,
                        new HitFinderFactory<String>() {
                    @Override
                    public HitFinder<String> createHitFinder()
                            throws ClassNotFoundException,
                            InstantiationException, IllegalAccessException {
                        return new UserDefFuncHitFinder(userDefFuncInfo);
                    }
                }, resultChunkSize);
            }
            return r;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    /**
     * Returns null when ChemTermColSupport finds no column, which is the case that makes scan
     * choose EvaluatorScan.
     */
    private String getAutoCalcCtColName(EvalChemTermInfo evalInfo) throws Exception {
        Connection conn = getCm().getConnection(evalInfo.getSessionInfo());
        // The finally block closes the connection even when the column lookup throws.
        try {
            return new ChemTermColSupport(new ClientSideSession(conn)).getChemTermColumn(evalInfo);
        } finally {
            conn.close();
        }
    }

    public static JCartConnectionManager getCm() throws Exception {
        return JCartConnectionManager.getInstance();
    }

    @Override
    public int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException {
        int hitCount = 0;
        // The count is the length of the first chunk only, so the chunk size is set to
        // Integer.MAX_VALUE to make that first chunk as large as possible.
        TableScan t = scan(evalChemTermInfo, Integer.MAX_VALUE);
        try {
            hitCount = t.getNextHits().length;
        } finally {
            try {
                t.dispose();
            } catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            }
        }
        return hitCount;
    }
}
