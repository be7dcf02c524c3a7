package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * The result of a structure search: hands out the hits of its query handler.
 * Its screening statistics are kept under its id when it is disposed.
 */
public class SearchScan extends TableScanBaseImpl {

    private final QueryHandler queryHandler;

    public SearchScan(QueryHandler queryHandler, SearchInfo searchInfo) throws IOException {
        super(searchInfo, searchInfo.getJccOperator() + " " + searchInfo.getQuery() + " on "
                + searchInfo.getIndexTableQName());
        this.queryHandler = queryHandler;
    }

    @Override
    public int[] getNextHits() throws RemoteException {
        touch();
        try {
            return queryHandler.getNextHits();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void dispose() throws Exception {
        try {
            SearchExInfo.put(getSearchId(), queryHandler.createSearchExInfo());
            queryHandler.dispose();
        } finally {
            super.dispose();
        }
    }

    @Override
    public Long getMemoryUsage() throws Exception {
        return queryHandler.getMemoryUsage();
    }
}
