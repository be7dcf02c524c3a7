/*
 * Serves the remote search interface. Each search call builds a QueryHandler from a SearchInfo
 * through QueryHandlerFactory, wraps it in a SearchScan and starts it. A scan is itself a Task, so
 * getNextHits and disposeSearch reach a search that searchReturnSearchId started by its Task id,
 * and getSearchExecInfo takes screening counts from SearchExInfo by the same id. hitColorAndAlign
 * takes a separate path: it opens a connection, prepares a JChemSearch by running it once, maps
 * the requested rows to structure ids and exports the colored molecules as MRV strings. Most entry
 * points pass any failure to RmiExceptionHandler and return null or -1 if that handler returns.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerFactory;
import beldetia.jchem.cartridge.tunnel.search.SearchExecInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.jchem.interop.InteropUtil;
import beldetia.jchem.interop.JChemSearchOptionsAdapter;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the JchemSearch interface.
 */
public class JchemSearchImpl implements JchemSearch, SearchConstants {

    /**
     * Shared by all instances. Every log call below is guarded by isLoggable, so message strings
     * are only built when that level is enabled.
     */
    private static Logger logger = Logger.getLogger(JchemSearchImpl.class.getName());
    

    /*
     * Returns the number of records matching the search
     */
    @Override
    public int getHitCount(SearchInfo sinfo) throws RemoteException {
        int hitCount = 0;
        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("BEGIN: searchInfo=" + sinfo);
        }
        // Early results are switched off before the search starts. The hit count is then the
        // length of the one batch that getNextHits returns, and a null batch counts as 0.
        sinfo.setEarlyResults(false);
        TableScan r = search(sinfo);
    	try {
            int hits[] = r.getNextHits();
            if (hits != null) {
            	hitCount = hits.length;
            }
    	} finally {
    		try {
    			r.dispose();
    		} catch (Exception e) {
    			RmiExceptionHandler.handleError(logger, e);
    		}
        }
        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("About to return " + hitCount + " hit(s)");
        }
        return hitCount;
    }

    /*
     * Initializes the query; creates a SearchScan object and returns with it
     */
    @Override
    public TableScan search(SearchInfo sinfo) throws RemoteException {
    	if (logger.isLoggable(Level.FINE)) {
        	logger.fine("BEGIN: searchInfo=" + sinfo);
        }
		try {
			// The scan is built around the handler before start() is called. searchReturnSearchId
			// performs the same two steps in the opposite order.
			QueryHandler qh = new QueryHandlerFactory(sinfo).create();
			final TableScan jcresult = new SearchScan(qh, sinfo);
			qh.start();
			if (logger.isLoggable(Level.FINE)) {
	        	logger.fine("About to return " + jcresult);
	        }
			
			Task tt = (Task)jcresult;
			Task.get(tt.getId());
			
			return jcresult;
			
		} catch (Throwable e) {
			// Any Throwable, including errors from the factory or from start(), goes to the
			// handler. Null is returned if the handler returns.
			RmiExceptionHandler.handleError(logger, e);
			return null;
		}
    }
    
    /**
     * Returns a zeroed int array of 1024 * megabyte elements; for example, 2 gives 2048 elements.
     * A negative value makes the allocation throw NegativeArraySizeException.
     */
    public int[] test(String text, int megabyte) 
    	throws java.rmi.RemoteException {
    	int[] a = new int[1024 * megabyte];
    	return a;
    }
    
    @Override
    public Long searchReturnSearchId(SearchInfo sinfo) 
    	throws RemoteException {
    	// -1 is the value returned when creating or starting the search fails and
    	// RmiExceptionHandler returns.
    	long id = -1;

    	try {
    		QueryHandler qh = new QueryHandlerFactory(sinfo).create();
    		qh.start();
    		Task scanTask = new SearchScan(qh, sinfo);
    		// This id is the key that callers later pass to getNextHits, getSearchExecInfo and
    		// disposeSearch to reach this scan through Task.
    		long searchId = scanTask.getId();
    		if (logger.isLoggable(Level.FINE)) {
    			logger.fine("returning search id: " + searchId);
    		}
    		return new Long(searchId);
    	} catch (Throwable th) {
    		RmiExceptionHandler.handleError(logger, th);
    		return id;
    	}
    }
    
    @Override
    public int[] getNextHits(Long searchId) 
    	throws RemoteException {
    	try {
    		// The task stored under the id must be a TableScan. Any other task type throws
    		// ClassCastException here, and the catch turns that into a handler call and a null
    		// result.
    		TableScan jcresult = (TableScan)Task.get(searchId);
			return jcresult.getNextHits();
    	} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
    		return null;
    	}
    }
    
    @Override
    public void disposeSearch(Long searchId) 
    	throws RemoteException {
    	try {
			// Unboxing a null searchId throws NullPointerException, which the catch hands to the
			// handler like any other failure.
			Task.dispose(searchId.longValue());
    	} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
    	}
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String[] hitColorAndAlign(SearchInfo sinfo
    		, String rowids
    		, String hcaaOptionsString) 
    throws RemoteException {
        try {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("sinfo=" + sinfo
						+ ", hitColorAndAlignOptionList=" + hcaaOptionsString);
			}

			// A fresh options object is filled from the option string by the static setOptions
			// before it is logged and used for coloring.
			HitColoringAndAlignmentOptions hcaaOptions = new HitColoringAndAlignmentOptions();
			HitColoringAndAlignmentOptions.setOptions(hcaaOptions,
					hcaaOptionsString);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("hcaaOptions.coloring=" + hcaaOptions.coloring
						+ ", hcaaOptions.hitColor=" + hcaaOptions.hitColor);
			}

			Molecule[] mols = null;
			ConnectionHandler ch = JCartConnectionManager.getInstance()
					.createConnectionHandler(sinfo.getSessionInfo()
								, sinfo.getJcpropTableName()
								, true);
			try {
				// A second ConnectionHandler wraps the same Connection and property table. Only ch
				// is closed in the finally below.
				ConnectionHandler cmittableCh = new ConnectionHandler(ch
						.getConnection(), ch.getPropertyTable(), true);
				JChemSearch jcSearch = initJChemSearchForHitVisualization(
						sinfo, cmittableCh);
				int[] idList = null;
				// JChem tables take the ids directly, parsed by InteropUtil.parseIntList with the
				// ", " delimiter. Cartridge tables first need each rowid mapped to its cd_id
				// through the structure table.
				if (sinfo.isJchemTable()) {
					idList = InteropUtil.parseIntList(rowids, ", ");
				} else {// Cartridge
					idList = getCdIdFromRowids(ch.getConnection(), jcSearch.getStructureTable(), rowids);
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Coloring starting...");
				}
				// Molecules are fetched for idList with the given coloring and alignment options.
				// They are exported to MRV after the connection has been closed.
				mols = jcSearch.getHitsAsMolecules(idList, hcaaOptions, null,
						new ArrayList());
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Coloring stopped...");
				}
			} finally {
				ch.close();
			}
			String[] mrvs = InteropMiscellanious.exportMoleculesToArray(mols,
					"mrv");
			return mrvs;
		} catch (Throwable th) {
			RmiExceptionHandler.handleError(logger, th);
			return null;
		}
    }

	/**
	 * Builds a JChemSearch for the table named in sinfo and runs it once with a filter list
	 * holding only -1. The returned object has therefore already run with its query, options and
	 * connection set before getHitsAsMolecules uses it.
	 */
	private JChemSearch initJChemSearchForHitVisualization(SearchInfo sinfo,
			ConnectionHandler ch) throws SQLException, MolFormatException,
			DatabaseSearchException, IOException, PropertyNotSetException {

		JChemSearchOptionsAdapter searchOptions = new JChemSearchOptionsAdapter(sinfo.getOptions());

		// Qualified name of the searched table: schema "S" and table "T" give "S.T". When the
		// schema is null, only "T" is used.
		String indexedTable = sinfo.getBaseSchemaName() + "."
				+ sinfo.getBaseTableName();
		if (sinfo.getBaseSchemaName() == null) {
			indexedTable = sinfo.getBaseTableName();
		}

		String indexTable = sinfo.getIndexTableQName();
		// A null index table, or one equal to the searched table, means a plain JChem table that
		// is searched directly. Otherwise it is a cartridge index, and the index table becomes the
		// structure table.
		boolean isJChemTable = indexTable == null
				|| indexTable.equals(indexedTable);
		String structureTable = indexedTable;
		if (!isJChemTable) {// Cartridge
			structureTable = indexTable;
		}

		JChemSearch jcSearch = null;
		if (isJChemTable) {// JChem
			jcSearch = new JChemSearch();
		} else {// Cartridge
			jcSearch = new JChemSearch(indexedTable, sinfo.getIndexedColumn());
		}
		jcSearch.setStructureTable(structureTable);
		jcSearch.setSearchOptions(searchOptions);
		jcSearch.setConnectionHandler(ch);
		jcSearch.setQueryStructure(sinfo.getQuery());
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Dummy query starting...");
		}
		jcSearch.setFilterIDList(new int[] { -1 });// make the search to do
														// nothing
		try {
			jcSearch.run();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Dummy query stopped.");
			}
		} finally {
			// The commit sits in finally, so the dummy run's work is committed even when run()
			// throws.
			ch.getConnection().commit();
		}
		return jcSearch;
	}

	/**
	 * Maps comma- or space-separated rowids to cd_id values with one IN query on tableName, in
	 * request order. For example, "AAA, BBB" gives "select rid, cd_id from T where rid in (?,?)",
	 * with AAA and BBB bound as parameters 1 and 2.
	 */
	private int[] getCdIdFromRowids(Connection conn, String tableName
							, String rowids) throws SQLException {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select rid, cd_id from ").append(tableName).append(" where rid in (");
				
		ArrayList<String> rowidList = new ArrayList<String>();
		int idCount = 0;
        StringTokenizer st = new StringTokenizer(rowids, ", ");
        while (st.hasMoreTokens()) {
        	if (idCount > 0) {
        		sqlBuffer.append(",");
        	}
        	// rowids are bound as statement parameters
        	sqlBuffer.append("?");
        	rowidList.add(st.nextToken());
        	++idCount;
        }
		sqlBuffer.append(")");
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("sql: " + sqlBuffer.toString());
		}
		int[] cdIdArray = new int[idCount];
		ResultSet rs = null;
		PreparedStatement stmt =  conn.prepareStatement(sqlBuffer.toString());
		try {
			for (int i = 0; i < rowidList.size(); i++) {
				stmt.setString(i + 1, rowidList.get(i));
			}
			rs = stmt.executeQuery();
			// Rows come back in database order, so they are first keyed by rid and then placed by
			// request position. A rowid listed twice gets the same cd_id at both positions.
			HashMap<String, Integer> cdIdByRowid = new HashMap<String, Integer>();
			while (rs.next()) {
				cdIdByRowid.put(rs.getString(1), rs.getInt(2));
			}
			// One id per requested rowid, in request order; a missing row keeps 0 and
			// so gives a null molecule at its position.
			for (int i = 0; i < rowidList.size(); i++) {
				Integer cdId = cdIdByRowid.get(rowidList.get(i));
				if (cdId != null) {
					cdIdArray[i] = cdId.intValue();
				}
			}
		} finally {
			// The nested finally closes the statement even if closing the result set throws.
			try {
				if (rs != null) {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		}
		return cdIdArray;
	}

    /*
     * Returns the SearchExecInfo object after finishing a search
     */
    @Override
    public SearchExecInfo getSearchExecInfo(Long searchId) 
    	throws RemoteException {
		try {
			// The entry for the id is taken with remove. When remove gives null, no exec info is
			// returned; otherwise the unique and total screened counts are copied into a
			// SearchExecInfo.
			SearchExInfo sinfo = SearchExInfo.remove(searchId);
			if (sinfo == null) {
				return null;
			} else {
				return new SearchExecInfo(sinfo.getScreenedCountUnique()
						, sinfo.getScreenedCountTotal());
			}
		} catch (Throwable th) {
			RmiExceptionHandler.handleError(logger, th);
			return null;
		}
    }
}
