/*
 * Wraps one plain JDBC statement whose execute, executeQuery and executeUpdate each commit right
 * after running when the connection is in manual-commit mode and the handler permits it. The
 * statement is created once and reused until close.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class CommitableStatement {
    
    private final Connection con;
    private final boolean commitable;
    private final Statement stmt;
    
    public CommitableStatement(Connection con, boolean commitable) {
        this.con = con;
        this.commitable = commitable;
        try {
            stmt = con.createStatement();
        } catch (SQLException ex) {
            throw new IllegalArgumentException("Statement cannot be created using connection.", ex);
        }
    }
    
    public static CommitableStatement create(ConnectionHandler connh) {
        try {
            // The auto-commit state is read once, at creation, so changing it later does not
            // change whether this wrapper commits.
            return new CommitableStatement(
                    connh.getConnection(), 
                    (!connh.getConnection().getAutoCommit() && connh.isCommitable()));
        } catch (SQLException se) {
            throw new IllegalArgumentException("Autocommit state cannot be determined.", se);
        }
    }
            
    public boolean execute(String sql) throws SQLException {
        boolean ret = stmt.execute(sql);
        if (commitable) {
            con.commit();
        }
        return ret;
    }
    
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet ret = stmt.executeQuery(sql);
        // The commit runs before the caller reads the returned result set; whether its rows stay
        // readable after the commit depends on the driver's cursor holdability.
        if (commitable) {
            con.commit();
        }
        return ret;
    }
    
    public int executeUpdate(String sql) throws SQLException {
        int ret = stmt.executeUpdate(sql);
        if (commitable) {
            con.commit();
        }
        return ret;
    }

    public void close() throws SQLException{
        stmt.close();
    }
    
}
