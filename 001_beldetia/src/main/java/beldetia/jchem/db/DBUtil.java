package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {
    
    public static final String INDEX_PREFIX = "idx_";

    /** Prefix of the not null constraint for the given column in case of MSSQL database.
     */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";
    
    
    /**
     * Gets the number of rows in a table.
     */
    public static int getRowCount(Connection con, String tableName)
    throws SQLException {
        Statement stmt = con.createStatement();
        try {
            String s = "SELECT COUNT(*) FROM " + tableName;
            ResultSet rs = stmt.executeQuery(s);
            try {
                // COUNT(*) always returns exactly one row, so next() is not checked.
                rs.next();
                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Drops the given table.
     * @param con   database connection
     * @param tableName table name
     * @throws java.sql.SQLException    if database access error occurs
     * @throws java.lang.IllegalArgumentException   for Composite Databases
     */
    public static void dropTable(Connection con, String tableName)
    throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // DBMS type 10 is rejected before any SQL is built.
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support table dropping for Composite Databases.");
        }
        
        String sql = "DROP TABLE " + tableName;
        // CASCADE CONSTRAINTS:  Drop all referential integrity constraints to other tables
        //        which are persistent in the database.
        // CASCADE: Used to cascade delete operations to all referencing rows.
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == 1) {
            sql += " CASCADE CONSTRAINTS";
        } else if (dbms == 7) {
            sql += " CASCADE";
        }
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
    
    
    public static void addColumn(Connection con, String tableName, String columnName,
    String columnType) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == 10) {
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }
        
        // Default form. Types 4 and 2 replace it below.
        String sql = "ALTER TABLE "+tableName + " "+ 
                "ADD "+ columnName  +" "+ columnType +
                " DEFAULT NULL";
        
        if (dbms == 4) {
            sql = "ALTER TABLE "+tableName + " "+ 
                "ADD COLUMN "+ columnName  +" "+ columnType;
        } else if (dbms == 2) {
            // The default constraint gets the name from getDefaultMssqlNullConstraintName(), so
            // dropColumn() can find it under the same name later.
            sql = "ALTER TABLE "+tableName + " "+
                "ADD "+columnName+" "+columnType+", "+
                "CONSTRAINT ["+getDefaultMssqlNullConstraintName(tableName, columnName)+"] DEFAULT NULL FOR ["+columnName+"]";
        }
        
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    
    public static void dropColumn(Connection con, String tableName, String columnName) 
    throws SQLException {
        
        int dbms = DatabaseOptions.getDBMSType(con);
        
        Statement stmt = con.createStatement();
        
        if (dbms == 10) {
            throw new IllegalArgumentException("JChem does not support altering table for Composite Databases.");
        }

        // The named default constraint is dropped before the column. Failures such as a missing
        // constraint are ignored.
        if (dbms == 2) {
            try {
                String sql = "ALTER TABLE "+tableName + " "+ 
                        "DROP CONSTRAINT "+getDefaultMssqlNullConstraintName(tableName, columnName);
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
                
            } finally {
                stmt.close();
            }
            // The previous statement was closed in finally, so a new one is needed for the next
            // step.
            stmt = con.createStatement();
        }
        
        // The default-named index is dropped for types 2 and 4 before the column drop. Errors are
        // ignored, so an absent index is fine.
        if (dbms == 2 || dbms == 4) {
            try {
                String sql = "DROP INDEX "+ getDefaultIndexName(columnName) + " ON "+tableName;
                stmt.executeUpdate(sql);
            } catch (SQLException e) {
                
            } finally {
                stmt.close();
            }
            stmt = con.createStatement();
        }
        
        // Unlike the steps above, a failure here propagates to the caller.
        try {
            String sql = "ALTER TABLE "+tableName + " "+ 
                    "DROP COLUMN "+ columnName; 
            stmt.executeUpdate(sql);
        
        } finally {
            stmt.close();
        }
        
    }
    
    public static void addIndex(Connection con, String tableName, String columnName, String indexName) throws SQLException {
        int dbms = DatabaseOptions.getDBMSType(con);
        if (dbms == 10) {
            throw new IllegalArgumentException("JChem does not support creating index for Composite Databases.");
        }
        
        Statement stmt = con.createStatement();
        try {
            String sql = "CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName + ")";
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    public static void addIndex(Connection con, String tableName, String columnName) throws SQLException {
        // The index name comes from the column alone. Example: column Col gives idx_col.
        addIndex(con, tableName, columnName, getDefaultIndexName(columnName));
    }
    
    /** Returns default not null constraint name for the given column in case of MSSQL.
     * It is <code>null_</code><i>table</i>_<i>column</i> in lowercase.
     * @param tableName the table name (may contain schema prefix)
     * @param columnName name of the column on which the constraint was created
     * @return the name of the not null constraint
     */
    public static String getDefaultMssqlNullConstraintName(String tableName, String columnName) {
        // Example: table Schema.MyTable and column Col give null_schema_mytable_col. Dots become
        // underscores, and the result is lowercased.
        return MSSQL_NULL_CONSTRAINT_PREFIX + (tableName.replace(".", "_") + "_" + columnName).toLowerCase();
    }

    /** Returns default index name for the given column.
     * It is <code>idx_</code><i>columnName</i> in lowercase.
     * @param columnName the name of the column on which the index was created
     * @return default index name
     */
    public static String getDefaultIndexName(String columnName) {
        // Only the column name is lowercased; the idx_ prefix is already lowercase.
        return INDEX_PREFIX + columnName.toLowerCase();
    }
}
