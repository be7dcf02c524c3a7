/*
 * Runs a text of SQL blocks, separated by lines starting with "/", over a JDBC connection and
 * stops at the first Oracle compilation error. load first calls checkErrors, then splits the text
 * with parseText and hands each block to loadSql, which executes it and calls checkErrors again.
 */
package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SqlLoader {
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public SqlLoader() {
    }
    
    public void load(Connection conn, String text) throws IOException, SQLException {

        // Checking before anything runs makes load fail at once if user_errors already holds rows
        // for this schema.
        checkErrors(conn);
        List<String> sqlList = parseText(text);

        for (String sql : sqlList) {
            loadSql(conn, sql);
        }

    }
    
    private void loadSql(Connection conn, String sql) throws SQLException {

        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            // The statement is closed even when execute throws.
            stmt.close();
        }

        checkErrors(conn);
    }

    /**
     * A line starting with "/" ends the current block, even an empty one; other lines are joined
     * with the platform line separator. Text after the last "/" is dropped: "A\nB\n/\nC" yields
     * one block "A<sep>B".
     */
    private List<String> parseText(String text) throws IOException {

        List<String> l = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line = br.readLine();

        while (line != null) {

            if (line.startsWith("/")) {
                l.add(buffer.toString());
                buffer = new StringBuilder();
            } else {
                if (buffer.length() > 0) {
                    buffer.append(LINE_SEPARATOR);
                }
                buffer.append(line);
            }

            line = br.readLine();
        }

        return l;
    }

    /**
     * Reads the Oracle user_errors view in sequence order, formats each row as "[line,position]:
     * text", and throws one SQLException holding all rows when any exist.
     */
    public static void checkErrors(Connection conn) throws SQLException {

        StringBuilder buffer = new StringBuilder();

        String errorCheckSql = "select text, line, position from user_errors order by sequence";

        PreparedStatement pstmt = conn.prepareStatement(errorCheckSql);

        try {
            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                String text = rs.getString("text");
                String line = rs.getString("line");
                String position = rs.getString("position");

                if (buffer.length() > 0) {
                    buffer.append(LINE_SEPARATOR);
                }
                buffer.append("[").append(line).append(",").append(position).append("]: ").append(text);
            }

        } finally {
            pstmt.close();
        }

        if (buffer.length() > 0) {
            throw new SQLException(buffer.toString());
        }
        
    }

}
