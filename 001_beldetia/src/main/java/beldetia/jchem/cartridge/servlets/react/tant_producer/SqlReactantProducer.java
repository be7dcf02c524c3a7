/*
 * Streams reactants from the rows of a prepared SQL query: column 1 holds the structure bytes, and
 * an optional second column holds a reactant id. The constructor prepares the statement and runs
 * it at once through restart, so rows are ready before the first nextReactant call. When the rows
 * run out, nextReactant closes the result set and returns null until restart runs the same
 * statement again. cleanup closes the result set, the statement and the given connection in that
 * order.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlReactantProducer implements ReactantProducer {
	private final static Log log = LogFactory.getLog (SqlReactantProducer.class);
	
	private Connection conn;
	private PreparedStatement ps;
	private ResultSet rs;
	/**
	 * Set by restart from the query's column count; any result with more than one column is read
	 * as carrying an id.
	 */
	private boolean hasReactantIdCol;
	
	public SqlReactantProducer (Connection conn, String sql) throws Exception{
	    this.conn = conn;
	    this.ps = conn.prepareStatement (sql);
	    restart ();
	}

	@Override
	public Reactant nextReactant () throws Exception{
		// A null result set means the rows were used up or cleanup ran.
		if (rs == null)
			return null;
		
		if (!rs.next ()){
			rs.close ();
			rs = null;
			return null;
		}
		
		byte[] struct = DatabaseTools.readBytes (rs, 1);
	    Reactant reactant = Reactant.createReactant (struct);
	    
	    if (hasReactantIdCol) {
	    	// The id bytes are decoded as US-ASCII.
	    	reactant.setReactantId (new String (DatabaseTools.readBytes (rs, 2), "US-ASCII"));
	    }
		
	    return reactant;
	}

	@Override
	public void restart () throws Exception{
		// Closes an open result set before running the query again, so restarting mid-stream
		// starts over from the first row.
		if (rs != null){
			rs.close ();
			rs = null;
		}
		
		rs = ps.executeQuery ();
		
		ResultSetMetaData rsMetaData = rs.getMetaData ();
	    hasReactantIdCol = rsMetaData.getColumnCount() > 1;
	}
	
	@Override
	public void cleanup() {
	    if (log.isDebugEnabled()) {
	    	log.debug ("Starting cleanup on " + this);
	    }
	    
	    // Each close is tried even if an earlier one failed, and only the first failure is
	    // rethrown, wrapped in a RuntimeException.
	    Throwable error = null;
	    try {
	        if (rs != null) {
	            rs.close ();
	            rs = null;
	        }
	    } catch (Throwable tbl) {
	        if (error == null) error = tbl;
	    }
	    try {
	        if (ps != null) {
	            ps.close ();
	            ps = null;
	        }
	    } catch (Throwable tbl) {
	        if (error == null) error = tbl;
	    }
	    try {
	        if (conn != null) {
	            conn.close ();
	            conn = null;
	            if (log.isDebugEnabled()) {
	            	log.debug ("Connection closed");
	            }
	        }
	    } catch (Throwable tbl) {
	        if (error == null) error = tbl;
	    }
	    if (error != null) {
	        throw new RuntimeException (error);
	    }
	}
}
