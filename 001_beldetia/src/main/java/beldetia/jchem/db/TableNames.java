package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** 
 * It is a tool to provide an iterator
 * that iterates through the structure table names of the database.
 */
public class TableNames {

	/** Checks whether a table exists in a database.
	 *
	 * @param con     The SQL connection to the database.
	 * @param table   The name of the table.
	 * @return true if the table can be queried, false otherwise.
	 */
	public static boolean isTable(Connection con, String table) throws SQLException{
		ResultSet rs;
		boolean success = true;

                Statement stmt = con.createStatement();
		try {
			rs = stmt.executeQuery("SELECT * FROM "+ table + " WHERE 1=2");
			rs.close();
		} catch (SQLException e) {
			success = false;
		} finally {
                    stmt.close();
                }

		return success;
	}
	
    /** 
     * TableNameIterator class, used for returning the table names one by one.
     */
    static class TableNameIterator implements Iterator<String> {

        private final Iterator<String> tableNames;

        private final ProgressWriter pw;

        /** 
         * Creates a new instance
         */
        TableNameIterator(
            ConnectionHandler conh // open
            ) throws SQLException {
            this(conh, null);
        }

        TableNameIterator(
            ConnectionHandler conh, // open
            ProgressWriter pw
            ) throws SQLException {
            this.pw = pw;
            List<String> names = new DatabaseProperties(conh).getStructureTableNames();
            if (pw != null) {
                pw.reset();
                pw.setMaximum(names.size());
            }
            this.tableNames = names.iterator();
        }      

        /**
         * Returns the next table name.
         */
        @Override
        public String next() throws NoSuchElementException {
            if (pw != null) {
                if (pw.isCanceled()) {
                    throw new NoSuchElementException();
                }
                pw.setProgress(pw.getProgress() + 1);
            }
            return tableNames.next();
        }
            
        /**
         * Returns true if there are more table names, false otherwise.
         */
        @Override
        public boolean hasNext() {
            return tableNames.hasNext();
        }


        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }		
    }

    public static Iterator<String> iterator(ConnectionHandler conh) throws SQLException {
        return iterator(conh, null);
    }

    public static Iterator<String> iterator(
        ConnectionHandler conh, // open 
        ProgressWriter pw
        ) throws SQLException {
        
        return new TableNameIterator(conh, pw);
    }
}
