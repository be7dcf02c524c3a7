/*
 * Holds one SQL statement for one schema object, runs it against the target schema and then checks
 * for errors reported under that object's name. The done flag makes repeated perform calls no-ops,
 * and toString shows only the start of the statement.
 */
package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

class UpgradeStep {
    private static final Logger logger = Logger.getLogger(UpgradeStep.class.getName());
    
    private final SchemaObjectId dbObjectId;
    private Schema targetSchema;
    private String sql;
    
    /**
     * Set only after both the SQL and the error check succeed, so a step that threw can be
     * performed again.
     */
    private boolean done;
    
    public UpgradeStep(Schema targetSchema, SchemaObjectId dbObjectId, String sql) {
        this.dbObjectId = dbObjectId;
        this.targetSchema = targetSchema;
        this.sql = sql;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Upgrade step created for " + dbObjectId + ": " + sql);
            // Logs a stack trace at FINEST for this one object, showing where its step was
            // created.
            if (dbObjectId.getType().equals("FUNCTION") && dbObjectId.getName().equals("EXEC_FUNCB")) {
                logger.log(Level.FINEST, "...", new Exception());
            }
        }
    }
    
    public void perform() throws SQLException {
        if (done) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(this + " already done");
            }
            return;
        }
        targetSchema.executeSql(sql);
        PlSqlLoader.checkErrors(targetSchema.conn, targetSchema.username, dbObjectId.getName(), null);
        done = true;
    }

    
    /**
     * Joins up to maxLines lines of text with the platform line separator. A maxLines of zero
     * gives an empty string.
     */
    private String getFirstLines(String text, int maxLines) {
        String ls = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(text));
        try {
            String line = br.readLine();
            int ix = 0;
            while ((ix < maxLines) && (line != null)) {
                if (sb.length() > 0) {
                    sb.append(ls);
                }
                sb.append(line);
                line = br.readLine();
                ix++;
            }
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Example: a five-line statement prints as its first three lines followed by "[...]".
        return getFirstLines(sql, 3) + "[...]";
    }
}
