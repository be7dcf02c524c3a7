/*
 * Wraps one JDBC prepared statement so that each execution is followed by a commit when the
 * connection has auto-commit off and the handler allows committing. Callers obtain it through
 * create, bind parameters with setString, execute it, then close it.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class CommitablePreparedStatement {
    
    private final Connection con;
    private final boolean commitable;
    private final PreparedStatement pstmt;
    
    public CommitablePreparedStatement(Connection con, boolean commitable, String sql) {
        this.con = con;
        this.commitable = commitable;
        try {
            pstmt = con.prepareStatement(sql);
        } catch (SQLException ex) {
            // A failure to prepare the statement is rethrown unchecked, so the constructor
            // declares no checked exception.
            throw new IllegalArgumentException("PreparedStatement cannot be created using connection.", ex);
        }
    }
    
    public static CommitablePreparedStatement create(ConnectionHandler connh, String sql) {
        try {
            // Commits only when auto-commit is off and the handler reports it is commitable. With
            // auto-commit on, JDBC already commits each statement, so the flag stays false.
            return new CommitablePreparedStatement(
                    connh.getConnection(),
                    (!connh.getConnection().getAutoCommit() && connh.isCommitable()),
                    sql);
        } catch (SQLException se) {
            throw new IllegalArgumentException("Autocommit state cannot be determined.", se);
        }
    }
            
    public boolean execute() throws SQLException {
        boolean ret = pstmt.execute();
        if (commitable) {
            con.commit();
        }
        return ret;
    }
    
    public ResultSet executeQuery() throws SQLException {
        ResultSet ret = pstmt.executeQuery();
        if (commitable) {
            con.commit();
        }
        return ret;
    }
    
    public void setString(int i,String s) throws SQLException {
        pstmt.setString(i, s);
    }

    public void close() throws SQLException{
        pstmt.close();
    }
    
}
