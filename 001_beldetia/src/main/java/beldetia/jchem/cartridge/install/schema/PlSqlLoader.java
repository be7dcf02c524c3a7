/*
 * Runs script files written for SQL*Plus against an Oracle connection. load reads the file line by
 * line, drops SQL*Plus directives and comments, collects the rest, and hands the collected text to
 * load0 whenever a line starting with "/" appears. load0 executes that block and then calls
 * checkErrors for every object of the current schema, so a compile error anywhere in the schema
 * fails the load. checkErrors is also public for callers that check one owner and name with a
 * handler for the first error.
 */
package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a PL/SQL source text to the Oracle database. 
 */
public class PlSqlLoader {

    private static final Logger logger = Logger.getLogger(PlSqlLoader.class.getName());

    /**
     * The connection belongs to the caller; this class never closes it.
     */
    private Connection conn;

    /**
     * 
     * @param conn a <code>Connection</code> connected to the Oracle database to
     * which we want to load PL/SQL sources.
     */
    public PlSqlLoader(Connection conn) {
        this.conn = conn;
    }

    /**
     * Lines are trimmed and joined, each preceded by "\n". Text after the last "/" line is never
     * executed, and statements ending in ";" without a "/" are merged into the next block.
     */
    public void load(String fileName) throws IOException, SQLException {
        StringBuilder source = new StringBuilder();
        boolean blockCommentOpen = false;
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            for (String line = br.readLine();line != null; line = br.readLine()) {
                line = line.trim();
                if (line.toLowerCase().startsWith("whenever") || line.toLowerCase().startsWith("show")) {
                    // A whenever or show directive discards whatever has been collected since the
                    // last "/".
                    source = new StringBuilder();
                    continue;
                }
                // "rem" needs a following space, so a line that is only "rem" is kept as source.
                if (line.toLowerCase().startsWith("rem ") || line.startsWith("--")) { // single-line comment
                    continue;
                }
                if (blockCommentOpen) {
                    if (line.endsWith("*/")) { // block comment closed
                        blockCommentOpen = false;
                    }
                    continue;
                }
                if (line.startsWith("/*")) {
                    blockCommentOpen = !(line.length() >= 4 && line.endsWith("*/"));
                    continue;
                }
                if (line.startsWith("/")) {
                    load0(source.toString());
                    source = new StringBuilder();
                } else
                    source.append("\n").append(line);
            }
        } finally {
            br.close();
        }
    }

    /**
     * If checkErrors throws in the finally block, that exception replaces the wrapped one from
     * execute, so the caller sees the compile errors rather than the statement failure.
     */
    private void load0(String string) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("=======================================> Executing <======================================="
                        + "\n" + string);
            }
            stmt.execute(string);
        } catch (SQLException sqlException) {
            throw new SQLException("Statement " + string + " failed", sqlException);
        } finally {
            try {
                // A null owner selects the current user and "%" every object name, so errors left
                // by earlier statements in the schema also fail this one.
                checkErrors(conn, null, "%", null);
            } finally {
                stmt.close();
            }
        }
    }


    public static interface PlSqlErrorHandler {
        /**
         * Error handler which may check the first error message which occurred during
         * compilation of the source.
         */
        void handleErrorText(String errorText) throws SQLException;
    }

    /**
     * Reads errors of SQL sources from the <code>all_errors</code> view.
     * 
     * @param owner owner of the objects whose source compilation errors must be
     * checked. If <code>null</code>, the current schema is used.
     * @param name name of the objects to check. <code>%</code> means all objects
     * in the schema.
     * @exception SQLException thrown if there were compilation errors.
     */
    public static void checkErrors(Connection conn, String owner, String name, 
            PlSqlErrorHandler eh) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("owner=" +owner +", name=" +name +", eh=" +eh);
        }
        StringBuffer buffer = new StringBuffer();
        // With a null owner the SQL compares against the built-in user, and only the name is
        // bound; otherwise the owner takes parameter 1 and the name moves to 2.
        String errorCheckSql = 
                "select owner, type, name, text, line, position from all_errors "
                + "where owner = " +(owner == null ? "user" : "upper(?)") +" and name like upper(?) order by sequence";
        PreparedStatement pstmt = conn.prepareStatement(errorCheckSql);
        try {
            int idxParam = 1;
            if (owner != null) {
                pstmt.setString(idxParam++, owner);
            }
            pstmt.setString(idxParam++, name);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                String o = rs.getString("owner");
                String t = rs.getString("type");
                String n = rs.getString("name");
                String text = rs.getString("text");
                String line = rs.getString("line");
                String position = rs.getString("position");
                // The handler sees only the first error text, and may throw to stop early; every
                // row is still appended.
                if (buffer.length() == 0 && eh != null) {
                    eh.handleErrorText(text);
                }
                buffer.append("\n");
                // Each row reads like "OWNER: TYPE NAME[12,5]: message"; all rows go into one
                // exception after the statement is closed.
                buffer.append(o +": " + t + " " +n + "[").append(line).append(",").append(position).append("]: ").append(text);
            }
        } finally {
            pstmt.close();
        }
        if (buffer.length() > 0)
            throw new SQLException(buffer.toString());
    }


    /**
     * Manual run that loads one script into a local database, reads the schema back and verifies
     * it against itself; any exception exits with status 1.
     */
    public static void main(String[] args) {
        try {
            String host = "localhost";
            int port = 1521;
            String instance = "mydb";
            String user = "plsqlloader";
            String password = "<password>";
            Class.forName("oracle.jdbc.OracleDriver");
            Connection c1 = DriverManager.getConnection("jdbc:oracle:thin:@" + host + ":" +port + ":" +instance, 
                    user, password);
            PlSqlLoader l  = new PlSqlLoader(c1);
            l.load("C:\\Users\\someuser\\work\\trunk\\jchem\\jchemsite\\cartridge\\jchem_cart.sql");
            Schema s = new Schema("localhost", 1521, "mydb", user, password, null, false);
            s.buildFromDatabase();
            s.verifyBasedOn(s);
        } catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
