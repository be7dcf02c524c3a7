/*
 * Exports the rows of a database structure table to an output stream. Format code 4 writes JTF
 * records, and every other code writes molecules through a MolExporter. The constructor builds the
 * SELECT and, in batch mode, first collects the sorted CD_ID values to export. Callers then call
 * writeNext until it returns false, and finish with close. Outside batch mode a single result set
 * is stepped through, while batch mode re-queries the table in chunks of up to 500 ids using an IN
 * list. Rows become MolRecords in dbRowToRecord or Molecules in writeDBRow, and both take their
 * field values from getProperty.
 */
package beldetia.jchem.db;

import beldetia.common.util.Base64Util;
import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.JTFExporter;
import beldetia.jchem.file.MolRecord;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class helps to handle the export of the data from a database table to
 * file.
 */
public class SQLToFileHandler {

    private static final Logger logger = Logger.getLogger(SQLToFileHandler.class.getName());
    /**
     * Fallback molfile with zero atoms and bonds. writeDBRow substitutes it when the stored
     * structure's format cannot be detected, so the row is still written with its properties.
     */
    private static final byte[] EMPTY_MOLBYTES = ("\n" +
            "  Empty strycture\n" +
            "\n" +
            "  0  0  0  0  0  0            999 V2000\n" +
            "M  END").getBytes();

    /**
     * Current result set. It stays null until writeNext first runs the query outside batch mode,
     * and in batch mode it is replaced by each chunk query.
     */
    private ResultSet rs;

    private Statement stmt;

    private JTFExporter jtfExporter;

    /**
     * Created lazily in writeDBRow on the first molecule written, because its field name list is
     * taken from that molecule's properties.
     */
    private MolExporter exporter = null;

    private TableInfo tableInfo;

    private String lineSeparator;

    private Connection con;

    private String tableName;

    /**
     * Code 4 selects JTF output through jtfExporter; getOutputFormat maps every other supported
     * code to a MolExporter format name.
     */
    private int format;

    /**
     * When non-null, this text is run verbatim as the query. The structure is then read from
     * column 1, and field names come from outputFieldNames or the column labels instead of from
     * tableInfo.
     */
    private String customSelect = null;

    private String[] outputFieldNames = null;

    private Map<String, String> outputFieldConversion = null;

    private String conditions = "";

    private boolean batchMode = false;

    /**
     * CD_ID values to export in batch mode, kept in ascending order; pos is the index of the next
     * id not yet placed in a chunk query.
     */
    private IntVector idsToExport = null;

    /**
     * Query built by the constructor. It stays null when an id list is given with empty
     * conditions, because those ids are used directly.
     */
    private String sql = null;

    private static final int BATCH_SIZE = 500;

    private int pos = 0;

    private OutputStream os;

    /**
     * Table type code from DatabaseProperties; for type 4, getFormatString reads stored SMILES as
     * SMARTS.
     */
    private int tableType;

    /**
     * Creates a new instance of SQLToFileHandler.
     * @param conh The ConnectionHandler, must be open.
     * @param os The target output stream for the data.
     * @param format The output format code.
     * @param conditions The conditions to be added to the SQL query.
     * @exception SQLException if a database error occurs
     * @exception MolExportException if file export error occurs
     * @exception IOException if an I/O error occurs
     */
    public SQLToFileHandler(ConnectionHandler conh, String tableName, OutputStream os, 
        TableInfo tableInfo, int format, String conditions, String eol)
        throws SQLException, MolExportException, IOException {
        // Defaults: tab delimiter, double-quote quotation, JTF output with structures, and no id
        // list, custom select, field names or field conversions.
        this(conh, tableName, os, tableInfo, format, conditions, eol,
            "\t", "\"", true, null, null, null, null);
    }

    public SQLToFileHandler(
        ConnectionHandler conh, 
        String tableName, 
        OutputStream os, 
        TableInfo tableInfo, 
        int format, 
        String conditions, 
        String eol,
        String delimiter, 
        String quotation, 
        boolean jtfWithStructure, 
        int[] idList,
        String customSelect,
        String[] outputFieldNames,
        Map<String, String> outputFieldConversion
            ) throws SQLException, MolExportException, IOException {
        this.conditions = conditions;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.tableInfo = tableInfo;
        this.customSelect = customSelect;
        this.outputFieldNames = outputFieldNames;
        this.outputFieldConversion = outputFieldConversion;
        this.lineSeparator = eol;
        // The JTF exporter exists only for format 4, and writeNext and close depend on that.
        if (format == 4) {
            jtfExporter = new JTFExporter(os, eol, delimiter, quotation, jtfWithStructure);
        }
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        tableType = dbProp.getTableType(tableName);
        this.os = os;
        this.format = format;
        batchMode = false;
        stmt = con.createStatement();
        // If any SQLException occurs here, the open result set and the statement are closed before
        // the exception is rethrown.
        try {
        // With no conditions and an explicit id list, no query runs; the ids are used as given,
        // after Arrays.sort reorders the caller's array in place.
        if (conditions == "" && idList != null) {
            Arrays.sort(idList);
            idsToExport = new IntVector(idList);
            batchMode = true;
        } else {    
            if (customSelect == null) {
                StringBuffer sb = new StringBuffer("SELECT ");
                // Batch mode is used when an id list is given or when the DBMS type code is 3. The
                // query then selects only CD_ID, so the ids can be gathered before any full rows
                // are read.
                batchMode = (idList != null) || (DatabaseOptions.getDBMSType(con) == 3);
                if (!batchMode) {
                    // Outside batch mode, every field of tableInfo is selected in its stored
                    // order, each qualified with the table name.
                    for (int i = 0; i < tableInfo.size(); i++) {
                        FieldInfo field = tableInfo.fieldAt(i);
                        if (i > 0) { sb.append(", "); }
                        sb.append(tableName + ".");
                        sb.append(field.getName());}
                } else {
                    sb.append(tableName + ".");
                    sb.append("CD_ID");
                }
                        sb.append("\nFROM " + tableName);
    
                // The conditions are appended verbatim after the FROM clause, so they must form a
                // complete clause such as a WHERE, or be empty.
                sb.append("\n" + conditions);
    
                // Batch mode needs no ORDER BY here because it sorts the collected ids itself.
                if (!batchMode) {
                    sb.append("\nORDER BY CD_ID");
                }
                sql = sb.toString();
            } else {
                sql = customSelect;
            }
            int dbms = DatabaseOptions.getDBMSType(con);
            if (customSelect != null && dbms == 3) {
               // streaming result set
               stmt.setFetchSize(Integer.MIN_VALUE);
            }
            DatabaseOptions.setFetchSize(stmt, 1000, dbms);
            // Collects the ids. When an id list is given, only ids also present in it are kept,
            // which is why the list is sorted first for the binary search. Example: the query
            // returns 3, 5, 7 and the list is {7, 3}, so idsToExport becomes {3, 7}.
            if (batchMode) {
                idsToExport = new IntVector();
                if (idList != null) {
                    Arrays.sort(idList);
                }
                rs = stmt.executeQuery(sql);
                while(rs.next()) {
                    int id = rs.getInt(1);
                    if (idList != null && Arrays.binarySearch(idList, id) < 0) {
                        continue;
                    }
                    idsToExport.addElement(id);
                }
                // The result set is reset to null so that writeNext knows it must issue the first
                // chunk query.
                rs.close();
                rs = null;
                idsToExport.sort();
            }
        }
        } catch (SQLException e) {
            if (rs != null) {
                try { rs.close(); } catch (SQLException ignored) { }
                rs = null;
            }
            try { stmt.close(); } catch (SQLException ignored) { }
            throw e;
        }
    }
    /**
     * Builds a JTF record from the current row. The structure column (CD_STRUCTURE, or column 1
     * for a custom select) becomes the molfile as Base64 text of its raw bytes. Every other column
     * is added as a field when a custom select is used or when its tableInfo field is connected;
     * otherwise the column is skipped.
     */
    private MolRecord dbRowToRecord(ResultSet rs)
      throws IOException, NumberFormatException, SQLException,
        MolFormatException, UnsupportedEncodingException {
        MolRecord mRec = new MolRecord("");
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        for (int columnIndex = 1;  columnIndex <= cols;  columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            String lname = name.toLowerCase();
            FieldInfo fieldInfo = null;
            if (customSelect == null) {
                // Only in table mode is fieldInfo looked up; with a custom select it stays null,
                // and getProperty names the field from the column position or label instead.
                fieldInfo = tableInfo.getFieldByName(name);
            } 
            if ((customSelect != null && columnIndex == 1)|| lname.equals("cd_structure")) {
                byte[] bytes = DatabaseTools.readBytes(rs, columnIndex);
                String molfile = null;
                try {
                    molfile = Base64Util.encode(bytes, false);
                } catch (IOException e) {
                    throw new MolFormatException("Could not export to jtf format.", e);
                }
                mRec.setMolfile(molfile);
            } else if (customSelect != null || fieldInfo.isConnected()) {
                mRec.addField(getProperty(lname, name, fieldInfo, rs, columnIndex));
            }
        }
        return mRec;
    }


    /**
     * Turns the current row into a Molecule and writes it with the MolExporter. The structure
     * bytes are format-detected, parsed and checked against the output format, and the properties
     * read with the structure are cleared. Non-null column values are then set as properties. A
     * row whose structure bytes are null or parse to null is logged and not written.
     */
    private void writeDBRow(ResultSet rs)
      throws IOException, NumberFormatException, SQLException,
        MolFormatException, UnsupportedEncodingException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        // mol structure record contains properties
        Molecule mol = null;
        String formatString = null;        
        ArrayList<FieldData> properties = null;
        for (int columnIndex = 1;  columnIndex <= cols;  columnIndex++) {
            String name = rsmd.getColumnName(columnIndex);
            String lname = name.toLowerCase();
            FieldInfo fieldInfo = null;
            if (customSelect == null) {
                fieldInfo = tableInfo.getFieldByName(name);
            } 
            if ((customSelect != null && columnIndex == 1) || lname.equals("cd_structure")) {
                byte[] bytes  = DatabaseTools.readBytes(rs, columnIndex);
                if (bytes == null) {
                    logger.severe("null structure bytes read from database");
                } else {
                    formatString = getFormatString(bytes, tableType);
                    if (formatString == null) {
                        // When the format cannot be detected, the empty molfile is used, so the
                        // row is still exported with its property values.
                        bytes = EMPTY_MOLBYTES;
                        formatString = "mol";
                    }
                    MoleculeImporter importer = new MoleculeImporter(
                        new ByteArrayInputStream(bytes), formatString);
                    mol = importer.read();
                    importer.close();
                    if (mol == null) {
                        logger.severe("null mol structure read from database");
                    } else {
                        // Throws MolFormatException when the structure does not suit the output
                        // format (a reaction where a molecule is needed, or the reverse), which
                        // aborts writeNext.
                        checkReaction(format, mol);
                        // Clears the properties that came with the stored structure, so only
                        // database column values end up as properties.
                        mol.clearProperties();
                    }
                }
            } else if (customSelect != null || fieldInfo.isConnected()) {
                FieldData property = getProperty(lname, name, fieldInfo, rs, columnIndex);
                if (property.getValue() != null) { // not null only
                    if (properties == null) {
                        properties = new ArrayList<FieldData>();
                    }
                    properties.add(property);
                }
            }
        }
        if (mol == null) {
            return;
        }
        if (properties != null) {
            for (FieldData prop: properties) {
                mol.setProperty(prop.getName(), prop.getValue());        
            }
        }
        // The exporter's field name list is fixed from the first written molecule's property keys,
        // and later rows reuse that exporter. If that first molecule has no non-null values, null
        // is passed as the field names.
        if (exporter == null) {
            String[] fieldNames = properties != null ? 
                mol.properties().getKeys() : null;
            String outputFormat = getOutputFormat(format);
            exporter = new MolExporter(os, outputFormat, false, fieldNames, null);
            exporter.setClean(0x2, null, MolExporter.FILTER_DIM0);
        }
        exporter.write(mol);
    }

    /**
     * Reads the column as text: a CLOB through getSubString over its full length, any other type
     * through getString, with a null CLOB giving null. Table mode names fingerprint fields by
     * their column name and other fields by getOtherName. With a custom select, column 1 holds the
     * structure, so column n takes outputFieldNames[n-2]; for example, column 3 takes
     * outputFieldNames[1], and the column label is used when the array is too short. An
     * outputFieldConversion entry keyed by the lower-case column name overrides either choice.
     */
    private FieldData getProperty(
        String lname,
        String name,
        FieldInfo fieldInfo,
        ResultSet rs, 
        int columnIndex
        ) throws IOException, SQLException {
            String value = null;
            if (fieldInfo != null && fieldInfo.getType() == Types.CLOB) {
                Clob c = rs.getClob(columnIndex);
                value = c == null ? null : c.getSubString(1, (int)c.length());
            } else {
                value = rs.getString(columnIndex);
            }
        String fname = null;
        if (customSelect == null) {
            if (fieldInfo.isFingerprint()) {
                fname = fieldInfo.getName();        
            } else {
                fname = fieldInfo.getOtherName();
            }
        } else {
            if (outputFieldNames != null && outputFieldNames.length > (columnIndex - 2)) {
                fname = outputFieldNames[columnIndex - 2];
            } else {
                fname = name;
            }
        }
        if (outputFieldConversion != null && outputFieldConversion.containsKey(lname)) {
            fname = outputFieldConversion.get(lname);
        }
        return new FieldData(fname, value);
    }

    
    /**
     * Detects the structure's format from its bytes with MolInputStream. It returns null when
     * detection throws IOException, which makes writeDBRow use the empty molfile. For table type 4
     * the first "smiles" in the result is replaced by "smarts".
     */
    private static String getFormatString(byte[] bytes, int tableType) {
        MolInputStream mis = null;
        String fmt = null;        
        try {
            mis = new MolInputStream(new ByteArrayInputStream(bytes));
            fmt = mis.getFormat();
        } catch (IOException e) {
            logger.severe("An error occured when trying to readthe following molecule from the database table:\n\n" + new String(bytes));
            logger.throwing("SQLToFileHandler", "dbRowToMol", e);
            return null;
        } finally {
            if (mis != null) {
                try {
                    mis.close();
                } catch (IOException e) {

                }
            }
        }       
        if (tableType == 4) {
            fmt = fmt.replaceFirst("smiles", "smarts");
        }
        return fmt;
    }

    /**
     * Maps output format codes to MolExporter format names. Code 4 and any unlisted code throw
     * IllegalArgumentException, so only writeDBRow calls this, for non-JTF output.
     */
    private static String getOutputFormat(int format) {
        switch (format) {
        case 1:  return "mol";
        case 2:  return "sdf";
        case 3: return "smiles";
        case 12: return "cxsmiles";
        case 11: return "smarts";
        case 13: return "cxsmarts";
        case 5:  return "rdf";
        case 6: return "mrv";
        case 8: return "mol2";
        case 7: return "rxn";
        case 9: return "inchi";
        default: throw new IllegalArgumentException("getOutputFormat() is not implemented for this format: " + format);
        }

    }

    /**
     * Codes 1, 2 and 8 (mol, sdf, mol2) and code 9 (InChI) reject reactions, while codes 5 and 7
     * (rdf, rxn) accept only reactions. Any other code accepts both.
     */
    private static void checkReaction(int format, Molecule mol) throws MolFormatException {
        switch (format) {
        case 1:
        case 2:
        case 8:
            if (mol.isReaction())
                throw new MolFormatException("Cannot export reaction to mol / mol2 / sdf format. " +
                                             "Please try to export into rxn or rdf format.");
            break;
        case 5:
        case 7:
            if (!mol.isReaction())
                throw new MolFormatException("Cannot export structure to rxn / rdf format, not a reaction.");
            break;
        case 9:
            if (mol.isReaction()) {
                throw new MolFormatException("Cannot export reaction to InChI format. " +
                                        "Please try to export into smiles or cxsmiles format.");
            }
            break;
    }
        
    }

    /**
     * Writes the next row from the database.
     * @exception IOException if an I/O error occurs
     * @exception NumberFormatException if one of the numeric values has
     *  been incorrectly read from the database
     * @exception SQLException if a database error occurs
     * @exception MolFormatException if molecule data to
     *  the output file have failed
     * @return true, if a row was written, false otherwise
     */
    public boolean writeNext()
      throws IOException, NumberFormatException, SQLException,
        MolFormatException {
        // Outside batch mode, the query runs on the first call, and each call then advances one
        // row.
        if (!batchMode) {
            if (rs == null) {
                rs = stmt.executeQuery(sql);
            }
            if (!rs.next()) {
                return false;
            }
        } else { // batchMode is true
            if (idsToExport.size() == 0) {
                return false;
            }
            boolean couldRead = false;
            if (rs != null) {
                couldRead = rs.next();
            }
            // A new chunk query is needed on the first call, or when the current chunk is used up
            // but ids remain. When the chunk is used up and pos has reached the end, the export is
            // finished.
            boolean newRSNeeded = rs == null || (!couldRead && pos < idsToExport.size());
            if (couldRead || newRSNeeded) {
                if (newRSNeeded) {
                    if (rs != null) {
                        rs.close();
                    }
                    StringBuffer sb = new StringBuffer("SELECT ");
                        for (int i = 0; i < tableInfo.size(); i++) {
                            FieldInfo field = tableInfo.fieldAt(i);
                            if (i > 0) { sb.append(", "); }
                            sb.append(tableName + ".");
                            sb.append(field.getName());
                        }
                    sb.append("\nFROM " + tableName);
                    sb.append("\nWHERE CD_ID IN(");
                    int size = idsToExport.size();
                    // Takes up to BATCH_SIZE ids starting at pos and advances pos past them; for
                    // example, 1200 ids give chunks of 500, 500 and 200.
                    for (int x = 0; x < BATCH_SIZE && pos < size; x++) {
                        if (x > 0) {
                            sb.append(",");
                        }
                        sb.append(idsToExport.elementAt(pos++));
                    }
                    sb.append(")");
                    sb.append(" ORDER BY CD_ID");
                    rs = stmt.executeQuery(sb.toString());
                    if (!rs.next()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        // The row the cursor now points at is written in the chosen format.
        if (format == 4) {
            jtfExporter.write(dbRowToRecord(rs));
        } else {
            writeDBRow(rs);
        }
        return true;
    }

    /**
     * Closes the exporters first, then the result set and the statement.
     */
    public void close() throws IOException, SQLException {
        if (jtfExporter != null) {
            jtfExporter.close();
        }
        if (exporter != null) {
            exporter.close();
        }
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
    }

        /** 
         * Retrieve the total number of structure being exported.
         */
        public int getResultSize() {
                // The ids are counted in batch mode. Otherwise the query runs once more on a
                // scrollable statement of its own, and the export's rows stay where they are.
                if (batchMode) {
                        return idsToExport.size();
                }
                // Get the size of the resultset
                try {
                        Statement sizeStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        try {
                        ResultSet rs = sizeStmt.executeQuery(sql);
                        if (!rs.last())
                          return 0;
                        // After last(), getRow gives the number of rows.
                        int size = rs.getRow();
                        rs.beforeFirst();
                        return size;
                        } finally {
                                sizeStmt.close();
                        }
                } catch (SQLException e)  {
                        // On an error the message is printed and 0 is returned, the same value as
                        // for an empty result.
                        System.out.println("SQL error: " + e);
                        return 0;
                }
        }
}
