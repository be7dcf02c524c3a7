package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.util.Compression;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Import molecules from a source file into an existing table. The imported file
 * is not modified. Molecules are imported either sequentially or filtered:
 * duplicates cannot be imported above 1 <i>duplicate threshold</i> value.
 * The mandatory parameters that have to be set are the connection handler,
 * the source file and the destination table. Any other parameter can be set
 * or can be left to default.
 * The import starts with a call to the <code>init()</code> method, then
 * the <code>importMols()</code> method.
 *
 */
public class Importer extends Thread implements Transfer {
    private static final Logger logger = Logger.getLogger(Importer.class.getName());

    /**
     * Upper bound on linesToCheck for stream input. A stream cannot be reopened, so everything the
     * scan reads stays buffered between mark and reset.
     */
    private static final int LINE_LIMIT = 2000000000;

    /** File to database handler. */
    private FileToSQLHandler handler = null;

    /** Input file format. */
    private int format;

    /** Buffered stream of the (decompressed) input. */
    private BufferedInputStream bis;

    // Importer parameters:
    /** Options. */
    private DatabaseOptions dbOptions;

    /** Table info. */
    private TableInfo tableInfo;

    /** file info */
    private FileInfo fileInfo;

    /** Connection handler. Mandatory parameter. */
    private ConnectionHandler conh = null;

    /** Object representing the input file. Mandatory parameter. */
    private Object input = null;

    /**
     * The structure table to which the importing will be done. Mandatory
     * parameter.
     */
    private String tablename = null;

    /** Field connections: e.g. ID=ID2;DATE=DATE;WEIGHT=W */
    private String connections = null;

    /** the maximum limit of lines to be checked */
    private int linesToCheck = 500;

    /** the progress monitor for the import process */
    private ProgressWriter pwriter = null;

    /**
     * the flag indicating whether the import should be halted if an error
     * occurs.
     */
    private boolean haltOnError = false;

    /**
     * the option indicating whether to allow adding duplicates to the table
     * above the duplication threshold.
     */
    private int duplicateFilteringOption = DatabaseOptions.USE_TABLE_SETTING;

    /** Allow database to contain empty structures. */
    private boolean emptyAllowed = true;

    /**
     * The flag indicating whether to check
     * a molecule chiral information and set the The "Setchiralflag"
     * field in the database to the proper value.
     */
    private boolean setChiralFlag = false;

    /** If this importer is initialized. */
    private boolean initialized = false;

    /** Skip this much structures. */
    private int skip = 0;

    /**
     * The flag indicating whether the importing is finished. This is
     * primarily for the progress monitor.
     */
    private boolean finished = false;

    /**
     * The number of processed structures.
     */
    private int structCount = 0;

    /**
     * The number of imported structures.
     */
    private int importedNumber = 0;

    /**
     * The number of duplicates found in the source file.
     */
    private int duplicates = 0;

    /** Number of empty structures. */
    private int empties = 0;

    /** the error message of the import process */
    private volatile String errorMessage = "";

    /** the Throwable cause of the import process */
    private volatile Throwable errorCause = null;

    /**
     * The flag which determines whether duplicate pairs should be written to a file
     */
    boolean printDuplicates = false;

    /**
     * The flag which determines whether non-duplicate molecules should be written to a file
     */
    boolean printNonDuplicates = false;

    /**
    * The output stream to which duplicates or non-duplicates can be
    * written.
    */
    PrintStream os = System.out;

    /**
    * The flag which determines whether the import should be done or not. Only scanning is
    * performed if it is true.
    */
    boolean doNotImport = false;

    /** flag to decide to store IDs of duplicate molecules */
    boolean storeDuplicates = false;

    /** flag to decide to store IDs of imported molecules */
    boolean storeImported = false;

    /** Table field containing the name of the molecule. */
    private String nameFieldInDB = "";

    /**
     * Passed to the handler in importMols. Null by default.
     */
    private PrintStream infoStream = null;

    /**
     * Sets a <code>ConnectionHandler</code> handling the connection to the
     * database. Mandatory parameter.
     */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** Returns the connection handler. */
    public ConnectionHandler getConnectionHandler() { return conh; }

    /**
     * Sets the input file.
     */
    public void setInput(File inputFile) {
        input = inputFile;
    }

    /**
     * Sets the input input stream.
     */
    public void setInput(InputStream is) {
        input = is;
    }

    /**
     * Sets the input file name.
     */
    public void setInput(String fileName) {
        input = new File(fileName);
    }

    /**
     * Returns the input file or input stream.
     */
    public Object getInput() {
        return input;
    }

    /**
     * Sets the destination table.
     */
    public void setTableName(String tname) {
        tablename = tname;
    }

    /** Returns the destination table. */
    public String getTableName() {
        return tablename;
    }

    /**
     * Sets the field connections.
     * @param connections the field connection string
     * (e.g. <code>ID=ID2;WEIGHT=WNEW</code>)
     *
     * @deprecated Use {@link #setFieldConnections(String)}
     */
    @Deprecated
    public void setConnections(String connections) {
        setFieldConnections(connections);
    }

    /**
     * Sets the field connections.
     * @param connections the field connection string
     * (e.g. <code>ID=ID2;WEIGHT=WNEW</code>)
     */
    public void setFieldConnections(String connections) {
        this.connections = connections;
    }


    /**
     * Returns the field connection string.
     *
     * @return The connection string.
     * @deprecated Use {@link #getFieldConnections()}
     */
    @Deprecated
    public String getConnections() {
        return getFieldConnections();
    }

    /**
     * Returns the field connection string.
     *
     * @return The connection string.
     */
    public String getFieldConnections() {
        return connections;
    }

    /**
     * Sets the maximum number of lines to be check from the source file.
     */
    public void setLinesToCheck(int linesToCheck) {
        this.linesToCheck = linesToCheck;
    }

    /** Returns the maximum number of lines to be checked. */
    public int getLinesToCheck() {
        return linesToCheck;
    }

    /** Sets the class writing the progress info. Optional parameter.
     * @param pwriter the progress writer.
     */
    public void setProgressWriter(ProgressWriter pwriter) {
        this.pwriter = pwriter;
    }

    /** Returns the progress writer. */
    public ProgressWriter getProgressWriter() {
        return pwriter;
    }

    /**
     * Sets if the import has to be stopped if an error happens.
     */
    public void setHaltOnError(boolean b) {
        haltOnError = b;
    }

    /** Test if the import will be halted on error. */
    public boolean isHaltOnError() {
        return haltOnError;
    }

    /**
     * Sets if a duplicate structure of another table structure can be added
     * to the destination table.
     */
    @Deprecated
    public void setDuplicateImportAllowed(boolean b) {
        // Maps true to 2 and false to 1. Both override the table setting, which applies only when
        // the option is 0.
        duplicateFilteringOption = b ? DatabaseOptions.ALLOW_ADDING_DUPLICATES : DatabaseOptions.DISABLE_ADDING_DUPLICATES;
    }

    /**
     * Sets if a duplicate structure can be added to the destination table.
     * Default: <code>DatabaseOptions.USE_TABLE_SETTING</code>.
     *
     * @param duplicateFilteringOption
     * The constants to pass as argument:
     * <ul>
     * <li>{@link DatabaseOptions#DISABLE_ADDING_DUPLICATES}</li>
     * <li>{@link DatabaseOptions#ALLOW_ADDING_DUPLICATES}</li>
     * <li>{@link DatabaseOptions#USE_TABLE_SETTING}</li>
     * </ul>
     */
    public void setDuplicateImportAllowed(int duplicateFilteringOption) {
        this.duplicateFilteringOption = duplicateFilteringOption;
    }

    /**
     * Tells if importing above duplicate threashold is allowed.
     * @return
     * If the duplicateFilteringOption is:
     * <ul>
     * <li>{@link DatabaseOptions#DISABLE_ADDING_DUPLICATES}, return false</li>
     * <li>{@link DatabaseOptions#ALLOW_ADDING_DUPLICATES}, return true</li>
     * <li>{@link DatabaseOptions#USE_TABLE_SETTING}, return negation of
     *     table setting set in the dabatase.</li>
     * </ul>
     */
    public boolean isDuplicateImportAllowed() {
        // 0 defers to the table setting. Any other value allows duplicates only when it is 2.
        if (duplicateFilteringOption != DatabaseOptions.USE_TABLE_SETTING) {
            return duplicateFilteringOption == DatabaseOptions.ALLOW_ADDING_DUPLICATES;
        } else {
            if (conh == null) {
                throw new NullPointerException(
                        "Connection handler not specified.");
            }
            if (tablename == null) {
                throw new NullPointerException(
                        "Structure table not specified.");
            }
            // Queries the database on every call. A failed query is rethrown as
            // IllegalStateException.
            try {
                DatabaseProperties dbProp = new DatabaseProperties(conh, false);
                return !dbProp.isDuplicateFilteringOption(tablename);
            } catch (SQLException e) {
                throw new IllegalStateException("Table option could not " +
                        "be determined.", e);
            }
        }
    }

    /** Sets if the destination table can contain empty structures. Default: <code>true</code>. */
    public void setEmptyStructuresAllowed(boolean b) { emptyAllowed = b; }

    /** Returns the value of the attribute of allowing empty structures in the database. */
    public boolean getEmptyStructuresAllowed() { return emptyAllowed; }

    /** Set the chiral flag in the database. */
    public void setSetChiralFlag(boolean setChiralFlag) { this.setChiralFlag = setChiralFlag; }

    /** Return the value of the Set chiral flag. */
    public boolean getSetChiralFlag() { return setChiralFlag; }

    /** Sets the nameField parameter. */
    public void setNameFieldInDB(String fieldName) { this.nameFieldInDB = fieldName; }

    /** Returns the nameField parameter. */
    public String getNameFieldInDB() { return nameFieldInDB; }

    /**
     * Returns the flag indicating whether the importing is finished. This is
     * primarily for the progress monitor.
     * @return the 'finished' flag
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns the error message of the import.
     * @return an error message, or an empty string
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the error cause of the import.
     * @return an error cause if import has been terminated by an error, or null
     */
    public Throwable getErrorCause() {
        return errorCause;
    }

    /**
     * Returns the number of processed structures of the current import.
     */
    public int getStructCount() {
        return structCount;
    }

    /**
     * Returns the number of records imported into the database. These records are not necessarily
     * all different.
     */
    public int getImportedNumber() {
        return importedNumber;
    }

    /**
     * Returns the number of duplicates found by the duplicate filtering.
     */
    public int getDuplicates() {
        return duplicates;
    }

    /** Number of empty structures. */
    public int getEmptyStructures() { return empties; }

    /** Progress indication message */
    public String getNote() {
        // pwriter is null until it is set or until importMols creates a default one, so calling
        // this earlier throws NullPointerException.
        return pwriter.getNote();
    }

    /**
     * Sets the number of structures to be skipped at the beginning of the
     * file. Then the importing will start. Default: 0.
     */
    public void setSkip(int skip) {
        this.skip = skip;
    }

    /** Number of structures to be skipped. */
    public int getSkip() {
        return skip;
    }

    public long getProgress() {
        // -1 signals that no progress writer exists yet.
        if (pwriter != null)
            return pwriter.getProgress();
        else
            return -1;
    }

    /** Heavy-lifting method of this class; imports the molecules */
    @Override
    public void run() {
        // An error left by an earlier run is only logged, and the new run proceeds.
        if (errorCause != null)
            logger.warning("Error during DB import previously found: " + errorCause + " - " + errorCause.getMessage());
        // Runs as a thread, so nothing is thrown to the caller. Failures end up in errorCause and
        // errorMessage, and finished is set in every case so callers can poll.
        try {
            if (!initialized) {
                init();
            }
            if (skip > 0) {
                skip(skip);
            }
            importMols();
        } catch (Throwable e) {
            logger.warning("Error during DB import: " + e + ": " + e.getMessage());
            if (errorCause != null)
                logger.warning("Previous error will be overwritten: " + errorCause + " - " + errorCause.getMessage());
            // Catching Throwable includes Errors. The latest failure replaces any earlier one.
            errorCause = e;
            errorMessage = e.getMessage();
        } finally {
            finished = true;
        }
    }

    /** Sets a print stream to write info messages to during the import. */
    public void setInfoStream(PrintStream st) {infoStream = st;}

    /**
     * Sets several output options for the import process.
     * @param printDuplicates flag for cutting the duplicates into the file
     * @param printNonDuplicates flag for printing the non-duplicates too
     * @param os the outputstream (Zip or Sdf outputstream)
     * @param doNotImport flag for only scanning for duplicates without actually importing the
     *                    molecules
     */
    public void setOutputOptions(
            boolean printDuplicates, boolean printNonDuplicates, OutputStream os, boolean doNotImport) {
        this.printDuplicates = printDuplicates;
        this.printNonDuplicates = printNonDuplicates;
        this.doNotImport = doNotImport;
        // A null stream keeps the current one, System.out by default. The wrapper buffers, so
        // output may not appear until it is flushed.
        if (os != null) this.os = new PrintStream(new BufferedOutputStream(os));
    }

    /**
     * Sets a flag for whether or not duplicate molecule IDs should be stored.
     * By default they will not be stored. The flag has to be set before running
     * importMols() for {@link #getDuplicateIDs()} to return the IDs.
     *
     * @param value   new value for the flag
     */
    public void setStoreDuplicates(boolean value) { storeDuplicates = value; }

    /**
     * Sets a flag for whether or not imported molecule IDs should be stored.
     * By default they will not be stored. The flag has to be set before running
     * importMols() for {@link #getImportedIDs()} to return the IDs.
     */
    public void setStoreImportedIDs(boolean value) { storeImported = value; }

    /** Returns an ArrayList of IDs for each duplicate molecule. */
    public ArrayList<Integer> getDuplicateIDs() { return handler.getDuplicateIDs(); }

    /**
     * Returns the IDs of the imported molecules.
     */
    public IntArray getImportedIDs() { return handler.getImportedIDs(); }

    /** Imports the molecules. */
    public int importMols() throws TransferException {
        if (!initialized) {
            init();
        }
        // A default writer ensures the handler always receives one and makes getNote usable
        // afterwards.
        if (pwriter == null) pwriter = new ProgressWriter("", 1l, 10000000l);
        try {
            handler.setInfoStream(infoStream);
            return handler.importFile(bis, pwriter, dbOptions, tableInfo, format,
                    fileInfo, haltOnError, duplicateFilteringOption,
                    setChiralFlag, emptyAllowed, printDuplicates, printNonDuplicates, os, doNotImport,
                    storeDuplicates, storeImported, nameFieldInDB);
        } catch (Exception e) {
            logger.throwing("Importer", "importMols", e);
            throw new TransferException("Unexpected error during DB import: " + e.getMessage(), e);
        } finally {
            // Counters are copied in finally, so they reflect partial progress after a failure or
            // cancellation too.
            importedNumber = handler.getImported();
            structCount = handler.getProcessed();
            duplicates = handler.getDuplicates();
            empties = handler.getEmpty();
            try {
                // The input stream is closed after every attempt, so an Importer can import its
                // input only once.
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Initiates the cancellation of the oncoming importMols invocation. */
    public void cancel() {
        // Before init there is no handler, so only the message changes. The cause is cleared so a
        // cancelled import does not report a failure cause.
        if (handler != null)
            handler.stop();
        if (errorCause != null)
            logger.warning("Previous error will be overwritten due to cancellation: " + errorCause + " - " + errorCause.getMessage());
        errorMessage = "Import cancelled.";
        errorCause = null;
    }

    /** Skips a given number of structures. Throws TransferException if something is wrong. */
    public void skip(int offset) throws TransferException {
        if (!initialized) {
            init();
        }
        // Format 5 goes to skipRDF, which skips nothing.
        if (format == 5) {
            skipRDF(offset);
            return;
        }
        // Indexed by format - 1, so format must be between 1 and 4 here. Format 4 and SMILES
        // formats count lines instead of markers.
        int[][] se = {new int[] {'M', ' ', ' ', 'E', 'N', 'D'},  // MOL_END
                new int[] {'$', '$', '$', '$'},          // SDF_END
                new int[] {0},
                new int[] {0}};
        int[] target = se[format - 1];
        // Sliding window of the last target.length bytes, compared with the marker after each
        // byte. Example: with "$$$$" and input "x$$$$", the window goes from "x$$$" to "$$$$" and
        // one structure is counted.
        int[] intBuf = new int[target.length];
        int ch = 0;
        int count = 0;

        try {
            while (count < offset) {
                ch = bis.read();
                // Running out of input before offset structures are passed fails the whole skip
                // with a TransferException.
                if (ch == -1) {
                    System.err.println("Cannot skip " + offset + " structures.");
                    throw new IOException();
                }
                if (FileInfo.isSmilesFormat(format) || format == 4) { // skip to the end of the line
                    // The byte just read is the first of the line. skipLine consumes the rest, so
                    // each line counts as one structure.
                    skipLine(bis);
                    count++;
                } else {
                    for (int i = 0; i < intBuf.length - 1; i++)
                        intBuf[i] = intBuf[i + 1];
                    intBuf[intBuf.length - 1] = ch;

                    boolean match = true;
                    for (int i = 0; i < target.length; i++)
                        if (target[i] != intBuf[i]) {
                            match = false;
                            break;
                        }
                    if (match) {
                        count++;
                        // Clearing the window after a match keeps a run such as "$$$$$" from
                        // counting twice.
                        for (int x = 0; x < intBuf.length; x++)
                            intBuf[x] = 0;
                    }
                }
            }
            if (!FileInfo.isSmilesFormat(format) && format != 4) {
                // Consuming the rest of the marker line leaves the stream at the start of the next
                // record.
                skipLine(bis); // skip the rest of the line of the last end marker
            }
        } catch (Exception e) {
            logger.throwing("Importer", "skip", e);
            throw new TransferException("Unexpected error during DB import skipping molecules: " + e.getMessage(), e);
        }
    }

    private void skipRDF(int offset) throws TransferException {
        if (offset == -23423423) {
            throw new TransferException("dummy exception");
        }
        System.err.println("Warning: molecule skipping is not implemented for RDF yet. " +
                "Not skipping any molecules.");
    }

    /** Initiates importing. */
    public void init() throws TransferException {
        initialized = true;
        // Each check overwrites the previous message, so when several parameters are missing, the
        // last one checked is reported: input, then table, then connection.
        String error = null;
        if (conh == null)
            error = "ConectionHandler not specified.";
        if (tablename == null)
            error = "Name of table not specified.";
        if (input == null)
            error = "Input not specified.";
        if (error != null) {
            throw new TransferException(error);
        }

        try {
            boolean autoConnect;
            // Without explicit connections, file fields are matched to table fields automatically.
            // The empty string yields no pairs below.
            if (connections == null) {
                autoConnect = true;
                connections = "";
            } else
                autoConnect = false;
            // The table name is resolved with its schema before any lookup uses it.
            tablename = TableInfo.getTableNameWithSchema(conh.getConnection(),tablename);
            // Must run before the format is read, because it also creates bis.
            getFileInfo(); // read the first linesToCheck no of structures
            format = fileInfo.getFormat();

            Properties props = new Properties();
            // Example: "id = id2;W=WEIGHT" gives Field.ID -> ID2 and Field.W -> WEIGHT after
            // trimming and uppercasing. Each pair is kept only if the file has that data field. A
            // pair without "=" throws and is reported as an initialization error.
            StringTokenizer pairs = new StringTokenizer(connections, ";");
            Vector<String> dataFields = new Vector<String>();
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                StringTokenizer st = new StringTokenizer(pair, "=");
                String tableField = st.nextToken().trim().toUpperCase();
                String dataField = st.nextToken().trim().toUpperCase();
                if (fileInfo.fieldNames.contains(dataField)) {
                    props.put("import.ConnectFields.Field." + tableField, dataField);
                    dataFields.add(dataField);
                }
            }

            tableInfo = TableInfo.getTableInfo(conh, props, tablename);
            if (autoConnect) {
                tableInfo.autoConnectFieldsForImport(fileInfo.fieldNames, props);
            } else {
                tableInfo.connectFieldsForImport(dataFields, props, false);
            }

            handler = new FileToSQLHandler(conh, tablename);
            dbOptions = DatabaseOptions.getFromDatabase(conh);

            // For stream input, getFileInfo has already reset bis to its first byte.
            if (input instanceof File) {
                // the stream used for collecting the file info is replaced by a fresh one
                bis.close();
                InputStream is = new FileInputStream((File)input);
                is = Compression.decompressIfNeeded(is);
                bis = new BufferedInputStream(is);
            }
        } catch (Exception e) {
            logger.throwing("Importer", "init", e);
            throw new TransferException("Unexpected error during Importer initialization: " + e.getMessage(), e);
        }
    }

    private void getFileInfo() throws IOException, MRecordParseException {
        // A local writer, separate from the import's progress writer.
        ProgressWriter pwriter = new ProgressWriter("", 1l, 10000000l);
        if (input instanceof InputStream) {
            InputStream is = (InputStream)input;
            is = Compression.decompressIfNeeded(is);
            bis = new BufferedInputStream(is);
            // For streams, 0 and values above LINE_LIMIT are both replaced by LINE_LIMIT.
            if (linesToCheck > LINE_LIMIT || linesToCheck == 0) {
                System.err.println("Warning: check limit is " + LINE_LIMIT + " lines for stream.");
                linesToCheck = LINE_LIMIT;
            }
            // The mark covers everything the scan reads, so reset returns to the first byte and
            // the import starts from the beginning. The scanned bytes stay in memory in the
            // meantime.
            bis.mark(Integer.MAX_VALUE);
            fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
            bis.reset();
        } else { // input instanceof File
            File file = (File)input;
            InputStream is = new FileInputStream(file);
            is = Compression.decompressIfNeeded(is);
            // the path is passed only if the input stream stays as is (uncompressed).
            String path = is instanceof GZIPInputStream ? null : file.getPath();
            bis = new BufferedInputStream(is);
            // File input is reopened in init, so this stream is not rewound.
            fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck, path);
        }
    }

    /** The read pointer goes to the end of the next line. Throws IOException if an I/O error occurs. */
    private static void skipLine(BufferedInputStream is) throws IOException {
        // Accepts "\n", "\r\n" and a lone "\r" as line ends. End of input before a line end throws
        // IOException.
        int ch;
        do {
            ch = is.read();
            if (ch == -1)
                throw new IOException();
            if (ch == '\n')
                return;
            if (ch == '\r') {
                // After a lone "\r", the next byte belongs to the following line, so mark and
                // reset push it back.
                is.mark(10);
                ch = is.read();
                if (ch == '\n')
                    return;
                is.reset();
                return;
            }
        } while(true);
    }

    /**
     * Gets the list of field names in the file.
     */
    public Vector<String> getFieldNames() throws TransferException, IOException {
        // Triggers init, which requires the connection, the table and the input even though only
        // the file is read.
        if (!initialized) {
            init();
        }
        return fileInfo.fieldNames;
    }

    /**
     *  Reads the field names of a file given by a stream.
     *  @param is input stream (can be compressed)
     *  @param linesToCheck the number of lines to be checked
     */
    public static Vector<String> getFieldNames(InputStream is, int linesToCheck) throws IOException, MRecordParseException {
        is = Compression.decompressIfNeeded(is);
        // Works without an Importer and closes the stream when done. linesToCheck is passed
        // unchanged, without the LINE_LIMIT adjustment.
        BufferedInputStream bis = new BufferedInputStream(is);
        ProgressWriter pwriter = new ProgressWriter("", 1l, 10000000l);
        FileInfo fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
        is.close();
        return fileInfo.fieldNames;
    }

} // end class Importer
