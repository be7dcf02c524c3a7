package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * getRowids may return fewer rows than count. getNrRemainingRowids returning 0 marks the end of
 * the results.
 */
public interface JCCartResultSet {

    ResultSet getRowids(int count) throws Exception;

    int getNrRemainingRowids() throws Exception ;

    /**
     * Release all resources (dispose remote objects, release DB cursors,
     * set all members to null, etc.).
     *
     */
    void cleanup() throws Exception;

}
