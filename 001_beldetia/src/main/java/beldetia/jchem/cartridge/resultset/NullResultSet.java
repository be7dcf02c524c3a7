package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * An always-empty result set: it reports 0 rows, returns null for row ids and has nothing to
 * release.
 */
public class NullResultSet implements JCCartResultSet {

    public NullResultSet() {
    }
    
    public void cleanup() throws Exception {
    }

    public int getNrRemainingRowids() {
        return 0;
    }

    public ResultSet getRowids(int count) throws Exception {
        return null;
    }
}
