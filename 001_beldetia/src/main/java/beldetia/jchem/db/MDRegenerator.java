package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * All molecular descriptors can be regenerated from this class. In order to view the log during 
 * the regeneration, use the MDRegenerator(ConnectionHandler, ProgressWriter) constructor and 
 * the optional ProgressWriter will be filled with description. Note that the ProgressWriter 
 * will not be closed. If an exception happens during the regeneration, the wasError variable 
 * is set to true.
 */
public class MDRegenerator {
    private final ConnectionHandler conh;
    private final ProgressWriter pw;
    private final MDDBWriter writer;
    private final DatabaseProperties dbProp;
    
    /**It is set to false at initialization and it is set to true if an error occurs during regeneration.*/
    public boolean wasError = false;

    /**
     * Creates an instance of MDRegenerator.
     * @param conh the ConnectionHandler instance.
     * @param pw the output of the regeneration (status of running, error messages).
     * @throws java.sql.SQLException
     */
    public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException {
        this.conh = conh;
        this.pw = pw;
        this.writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        // The writer is created once and reused by every run on this instance, so update mode is
        // set once here and close() must be called after the last run.
        writer.setUpdateMode(true);
        this.dbProp = new DatabaseProperties(conh);
    }

    /**
     * Creates an instance of MDRegenerator.
     * @param conh the ConnectionHandler instance.
     * @throws java.sql.SQLException
     */
    public MDRegenerator(ConnectionHandler conh) throws SQLException {
        this(conh, null);
    }

    /**
     * Closes the descriptor writer.
     */
    public void close() {
        try {
            this.writer.close();
        } catch (MDWriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The descriptor table will be regenerated with the given molecular descriptor.
     * @param strucTableName structure table name with schema (if it is needed)
     * @param descriptor name of molecular descriptor
     * @throws java.sql.SQLException
     */
    public void run(String strucTableName, String descriptor) throws SQLException {
        // check if descriptor is in the descriptor table
        if (!checkDescriptor(strucTableName, descriptor)) {
            // Thrown before the writer or the progress output is touched, so an unknown descriptor
            // leaves no partial state.
            throw new SQLException("Descriptor '" + descriptor + "' is not found " +
                    "for structure table '" + strucTableName + "'.");
        }
        
        String sql = "";
        // Each branch asks for the single row with the smallest cd_id greater than the parameter,
        // phrased for a given dbmsType. Any other type is rejected before anything is written.
        if (dbProp.dbmsType == 3 || dbProp.dbmsType == 7) {
            sql = "SELECT cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ? " +
                "ORDER BY cd_id LIMIT 1";
        } else if (dbProp.dbmsType == 1) {
            sql = "SELECT cd_id, cd_structure FROM (SELECT cd_id, cd_structure FROM " + strucTableName +
                " WHERE cd_id > ? ORDER BY cd_id) WHERE rownum <= 1";
        } else if (dbProp.dbmsType == 2 || dbProp.dbmsType == 4) {
            sql = "SELECT TOP 1 cd_id, cd_structure FROM " + strucTableName +
                " WHERE cd_id > ? ORDER BY cd_id";
        } else if (dbProp.dbmsType == 9) {
        	sql = "SELECT cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ? " +
        		"ORDER BY cd_id FETCH FIRST 1 ROWS ONLY";
        } else {
            throw new SQLException("Operation is not supported for this database");
        }

        // Walk starts after cd_id 0, so rows with cd_id of 0 or less are never regenerated.
        int id = 0;

        String[] mdNames = new String[1];
        mdNames[0] = descriptor;
        this.writer.setMDNames(mdNames);
        this.writer.setStructureTable(strucTableName);

        if (pw != null) {
            pw.reset();
            // The maximum is a row count, but the progress set below is the cd_id reached, not the
            // number of rows done.
            pw.setMaximum(DBUtil.getRowCount(this.conh.getConnection(), strucTableName));
        }

        try {
            PreparedStatement pstmt = this.conh.getConnection().prepareStatement(sql);
            try {
                while (true) {
                    
                    // Cancellation is checked before each row; a cancelled run returns normally
                    // with the descriptor table only partly regenerated.
                    if (pw != null && pw.isCanceled() == true) {
                        break;
                    }
    
                    // Passes the last cd_id handled, so each query resumes after it and the loop
                    // ends once no greater cd_id exists.
                    pstmt.setInt(1, id);

                    ResultSet rs = pstmt.executeQuery();
                    try {
                        if (rs.next()) {

                            id = rs.getInt(1);
                            byte[] structure = DatabaseTools.readBytes(rs, 2);
                            // Closed before the writer runs, since it works through the same
                            // ConnectionHandler. JDBC allows the second close in the finally
                            // block.
                            rs.close();
                            if (pw != null) {
                                pw.setProgress(id);
                                pw.setNote("Descriptor name: " + descriptor + 
                                "     ID: " + id);
                            }

                            // Any failure on one molecule is logged and flagged in wasError, and
                            // the walk goes on with the next cd_id.
                            try {
                                this.writer.put(new MolHandler(structure).getMolecule(), id);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                if (pw != null) {
                                    pw.log(0, "Error at molecule with cd_id: " + id,e);
                                }
                                this.wasError = true;
                            } 
                        } else {
                            break;
                        }
                    } finally {
                    	rs.close();
                    }
                }
            } finally {
                pstmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            this.wasError = true;
        }
    }

    /**
     * Descriptor tables based on the given structure table will be regenerated.
     * @param strucTableName structure table name with schema (if it is needed)
     * @throws java.sql.SQLException
     */
    public void run(String strucTableName) throws SQLException {
        Vector<String> tables = dbProp.getStructureTableNames();
        // Names are compared schema-qualified and without regard to case, so the input may differ
        // in case from the registered name.
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(this.conh.getConnection(), strucTableName);

        boolean found = false;
        for (int i = 0; i < tables.size(); i++) {
            if (tableNameWithSchema.equalsIgnoreCase(tables.elementAt(i))) {
                found = true;
                break;
            }
        }
        if (!found) {
        	throw new SQLException("Table '" + tableNameWithSchema + "' is not found.");
        }

        String[] descriptors = dbProp.getMolecularDescriptors(tableNameWithSchema);
        for (int i = 0; i < descriptors.length; i++) {
            // Descriptors are regenerated one after another; an error inside one only sets
            // wasError and does not stop the rest.
            run(tableNameWithSchema, descriptors[i]);
        }
        
        // A cancelled regeneration leaves mdVersion unchanged. Errors recorded in wasError do not
        // skip this update.
        if (pw != null && pw.isCanceled() == true) {
            return;
        }
        dbProp.setTableProperty(tableNameWithSchema, "mdVersion", 
                Integer.toString(RegenerationChecker.deduceTableVersion(tableNameWithSchema, dbProp, 3)));
    }

    /**
     * All descriptor tables will be regenerated with the descriptors based on all structure tables.
     * @throws java.sql.SQLException
     */
    public void run() throws SQLException {
        Vector<String> tables = this.dbProp.getStructureTableNames();
        for (int i = 0; i < tables.size(); i++) {
            // An SQLException from one table stops the tables after it.
            run(tables.get(i));
        }
    }

    /**
     * Checks if the given descriptor exists in the descriptor table.
     * @param strucTableName structure table name with schema (if it is needed)
     * @param descriptor name of molecular descriptor
     * @throws java.sql.SQLException
     */
    private boolean checkDescriptor(String strucTableName, String descriptor) throws SQLException {
        String[] descriptors = this.dbProp.getMolecularDescriptors(strucTableName);
    
        boolean descFound = false;
        for (int i = 0; i < descriptors.length; i++) {
            // Descriptor names match without regard to case.
            if (descriptors[i].equalsIgnoreCase(descriptor)) {
                descFound = true;
                break;
            }
        }

        return descFound;
    }
}
