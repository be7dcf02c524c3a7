/*
 * Chains several result sets and serves them in the order they were added. The iterator and
 * current member are created lazily, on the first getNrRemainingRowids or cleanup call, so add
 * must come before either, because the ArrayList iterator fails on later changes. getRowids
 * delegates to current, so callers must first get a positive count from getNrRemainingRowids.
 */
package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class MultiResultSet implements JCCartResultSet {
	
    private ArrayList resultSetList;
    private Iterator iterator;
    
    private JCCartResultSet current;
    
    public MultiResultSet() {
        resultSetList = new ArrayList();
    }
    
    public void add(JCCartResultSet resultSet) {
        resultSetList.add(resultSet);
    }
    
    // --- Methods from JCCartResultSet ---

    public void cleanup() throws Exception {
        if (iterator == null) {
            iterator = resultSetList.iterator();
            // Cleanup before any iteration starts from the first member.
            current = iterator.hasNext() ? (JCCartResultSet) iterator.next() : null;
        }
        while (current != null) {
            JCCartResultSet rs = current;
            // current advances before rs.cleanup. If that cleanup throws, calling cleanup again
            // resumes with the following member.
            current = iterator.hasNext() ? (JCCartResultSet) iterator.next() : null;
            rs.cleanup();
        }
    }

    public int getNrRemainingRowids() throws Exception {
        if (iterator == null) {
            iterator = resultSetList.iterator();
            if (!iterator.hasNext()) {
                return 0;
            }
            current = (JCCartResultSet) iterator.next();
        }
    	
    	if (current == null) {
            return 0;
        }
    	int remRowids = current.getNrRemainingRowids();
    	// Each drained member is cleaned up before the next is tried. For example, with members of
    	// 0, 0 and 5 rows, this returns 5 with the third as current.
    	while (remRowids == 0) {
    		current.cleanup();
    		if (!iterator.hasNext()) {
    			current = null;
    			return 0;
    		}
    		current = (JCCartResultSet) iterator.next();
    		remRowids = current.getNrRemainingRowids();
    	}
    	return remRowids;
    }

    public ResultSet getRowids(int count) throws Exception {
    	return current.getRowids(count);
    }

}
