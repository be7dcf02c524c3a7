/*
 * Pushes one progress update of a LongOp into Oracle's V$SESSION_LONGOPS view. It calls
 * DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS through the operation's own connection. It stores the
 * returned row index and slot back into the LongOpOracleParams, so repeated calls keep updating
 * the same row. When the operation reports that it has ended, it is disposed after the update.
 */
package beldetia.jchem.cartridge.oresident.longop;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LongOpStatus {

    private final static Logger logger = Logger.getLogger(LongOpStatus.class.getName());

    public static boolean updateStatus(LongOp op, LongOpOracleParams oracleParams) throws Exception {
        // Read before the database call, so the final update carries the last progress values.
        boolean ended = op.waitForRefresh();
		// Both values being 0 is the signal to stop reporting. Every other combination, including
		// null, still issues the call.
		if(oracleParams.getRindex() != null && oracleParams.getRindex().longValue() == 0 
				&& oracleParams.getSlno() != null && oracleParams.getSlno().longValue() == 0) {
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Rindex and slno are set to 0, so no further information is sent to longops. Id: "
					+ op.getId() + ".");
		} else {
        	CallableStatement cs = null;
            Connection con = op.getConnection();
            try {
            	// quotes in the literals are doubled so the values cannot end the SQL string
            	String statement = "{call DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS(" + 
                	"rindex => ?,slno => ?,op_name => '" + String.valueOf(op.getOpName()).replace("'", "''") + 
                	"', sofar => ?, totalwork => ? , context => ?, " + 
                	"target_desc => '" + String.valueOf(op.getTarget()).replace("'", "''") + "', units => 'rows processed')}";
            	if(logger.isLoggable(Level.FINEST))
            		logger.finest("Longop start");
            	int sofar = op.getSofar();
            	if(logger.isLoggable(Level.FINEST))
					logger.finest("Changing longop values: sofar=" + sofar + ".");
            	int totalwork = op.getTotalWork();
            	if(logger.isLoggable(Level.FINEST))
					logger.finest("Changing longop values: totalwork=" + totalwork + ".");
            	cs = con.prepareCall(statement);
            	// Parameters 1 and 2 are IN OUT. They are bound as inputs below and read back
            	// after execution.
            	cs.registerOutParameter(1, Types.NUMERIC);
            	cs.registerOutParameter(2, Types.NUMERIC); 
            	cs.setInt(3, sofar);
            	cs.setInt(4, totalwork);
            	// The operation id is passed as the context value, so rows of different operations
            	// can be told apart.
            	cs.setLong(5, op.getId());
	            if(oracleParams.getRindex() == null) {
	            	cs.setNull(1, Types.INTEGER);
				} else {
	            	cs.setInt(1, oracleParams.getRindex().intValue());
				}
	            if(oracleParams.getSlno() == null) {
	            	cs.setNull(2, Types.INTEGER);
				} else {
	            	cs.setInt(2, oracleParams.getSlno().intValue());
	            }
	    
            	cs.execute();
				// getInt returns 0 for SQL NULL, so wasNull is needed to store null instead of a
				// real 0. Otherwise the next call would hit the 0/0 skip branch.
				oracleParams.setRindex(new Integer(cs.getInt(1)));
	    		if(cs.wasNull()) {
					oracleParams.setRindex(null);
				}
				oracleParams.setSlno(new Integer(cs.getInt(2)));
	    		if(cs.wasNull()) {
					oracleParams.setSlno(null);
				}
	    		if(logger.isLoggable(Level.FINEST))
            		logger.finest("Returned longop function");	    
            } catch(Exception e) {
            	// The error is printed and not rethrown, so disposal below still runs and the
            	// ended flag is still returned.
            	e.printStackTrace();
            } finally {
            	if(cs != null) {
    	        	cs.close();
            	}
            }
		}
		// Disposal happens only after the final update has been sent, because the update uses the
		// operation's connection.
		if(ended) {
	        op.dispose();
        }
        return ended;
    }
}
