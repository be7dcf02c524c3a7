/*
 * Imports molecules from an InputProducer into a structure table: records are parsed in parallel
 * worker threads, and rows are written on the calling thread. A ConcurrentProcessor passes each
 * MolRecord to an UpdateHandlerAdapter, whose per-worker UpdateHandler turns it into RowData.
 * importFile then takes the results one by one, fills the TableInfo field values, hands them and
 * the RowData to its own UpdateHandler, and counts duplicate, empty and imported structures. When
 * the connection is not in autocommit mode, commits happen every commitInterval imported rows and
 * once at the end. Cancellation is checked between records, and counters and ID lists are read
 * through the getters after the import.
 */
package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.gui.ProgressReporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.Cancelable;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.AbstractWorkUnit;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParallelStructTableUpdater implements Cancelable {
    public static Log log = LogFactory.getLog(ParallelStructTableUpdater.class);
    
    private ConnectionHandler conh;
    private String tableName;
    private boolean autoIncImport;
    /**
     * Set by cancel(), possibly from another thread, and read by isCanceled() in the import loop;
     * volatile makes the change visible there.
     */
    private volatile boolean cancelled;
    private PrintStream infoStream;
    private ProgressWriter progressWriter;
    /**
     * Progress note text; the processed count is appended to it during the import.
     */
    private static final String notePrefix = "Molecule count: ";
    /**
     * Built together with additionalFields; the entry at index i supplies the value for column i +
     * 1 of that comma-separated list.
     */
    private ArrayList<FieldInfo> additionalColumns;
    private String additionalFields;
    
    /**
     * Running tallies of the import: processed counts every result taken from the processor,
     * including skipped and failed ones.
     */
    private int processed, duplicates, empty, imported;
    private ArrayList<Integer> duplicateIDs;
    private IntArray importedIDs;
    
    private TableInfo tableInfo;
    
    private InputProducer molSource;
    /**
     * Holds the processor of the running import.
     */
    private final AtomicReference<ConcurrentProcessor> orderedProcessor = new AtomicReference<ConcurrentProcessor>();
    /**
     * Every worker UpdateHandler the factory creates, possibly on worker threads, so each access
     * synchronizes on the list; importFile closes and clears them when it ends.
     */
    private final ArrayList<UpdateHandler> workerHandlers = new ArrayList<UpdateHandler>();
    
    /**
     * Row order policy passed to ConcurrentProcessors.create; setResultOrder accepts only 0 or 1.
     */
    private int resultOrder = 1;
    
    /**
     * Starts at 0, which turns off periodic commits because the loop requires commitInterval > 0;
     * the setter itself only accepts values of 1 or more.
     */
    private long commitInterval;
    private boolean timing;
    private long totalDbTime;
    
    /**
     * Worker-side step: turns a raw MolRecord into RowData, and keeps the record in it so that the
     * consumer thread can still read its fields and print it again.
     */
    private static class UpdateHandlerAdapter extends AbstractWorkUnit {
        private final UpdateHandler uh;
        
        public UpdateHandlerAdapter(UpdateHandler uh) {
            this.uh = uh;
        }
        
        @Override
        public Object process(Object input) throws Exception {
            MolRecord mr = (MolRecord) input;
            // Raw molecule bytes are used when the record has them; otherwise the molfile text is
            // parsed.
            byte[] b = mr.getMRecord().getMolBytes();
            UpdateHandler.RowData rd = b != null ? uh.createRowData(b) : uh.createRowData(mr.getMolfile());
            rd.molRecord = mr;
            return rd;
        }
    }
    
    /**
     * Reads autoIncImport and additionalFields, so it must run after importFile has set both; the
     * worker factory calls it too. Halting on error turns off the ignoring of Chemical Terms
     * exceptions.
     */
    private UpdateHandler createUpdateHandler(boolean isHaltOnError) throws SQLException, PropertyNotSetException {
        UpdateHandler updateHandler;
        
        if (autoIncImport) {
            updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT, tableName, additionalFields);
        } else {
            updateHandler = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, tableName, additionalFields);
        }
        updateHandler.setEmptyStructuresAllowed(true);
        updateHandler.setIgnoreChemicalTermsExceptions(!isHaltOnError);
        
        return updateHandler;
    }
    
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /**
     * After clearing all values, skips unconnected fields, Chemical Terms fields and, for
     * auto-increment tables, the ID field. The structure field receives the molfile, and every
     * other field takes the value of the first record field whose name equals its other name. A
     * field with no match keeps the cleared value.
     */
    private void setValues(TableInfo tableInfo, MolRecord record) throws Exception {
        tableInfo.clearValues();
        Enumeration<FieldInfo> eInfo = tableInfo.elements();
        while (eInfo.hasMoreElements()) {
            FieldInfo fieldInfo = eInfo.nextElement();
            if (!fieldInfo.isConnected() || fieldInfo.isChemTermBased() || (fieldInfo == tableInfo.getIdField() && autoIncImport)) {
                continue;
            }
            if (fieldInfo == tableInfo.getStructureField()) {
                String mol = record.getMolfile();
                fieldInfo.setValue(mol, fieldInfo.getType());
            } else {
                for (int i = 0; i < record.getFieldCount(); i++) {
                    FieldData field = record.getField(i);
                    if (field.getName().equals(fieldInfo.getOtherName())) {
                        fieldInfo.setValue(field.getValue(), fieldInfo.getType());
                        break;
                    }
                }
            }
        } // while eInfo
    }

    /**
     * Reads the values setValues just stored in tableInfo, so it must run after setValues for the
     * same record.
     */
    private void setUpdateHandler(UpdateHandler uh, TableInfo tableInfo)
            throws UpdateHandlerException, SQLException, MolFormatException {
        // Setting cd_id value.
        if (!autoIncImport) {
            try {
                uh.setID( ( (Integer) tableInfo.getIdField().getValue()).intValue());
            } catch (ClassCastException cce) {
                // The ID value may arrive as an Integer or as text: a String "42" fails the cast
                // and is parsed to 42, while non-numeric text throws NumberFormatException.
                uh.setID(Integer.parseInt(tableInfo.getIdField().getValue().
                                          toString()));
            }
        }

        // set non-null values for columns -> they should not be set to null automatically.
        for (int i = 0; i < additionalColumns.size(); i++) {
            FieldInfo fieldInfo = additionalColumns.get(i);
            // Column indexes are 1-based, matching the order of names in additionalFields.
            uh.setValueForAdditionalColumn(i + 1, fieldInfo.getValue(), fieldInfo.getType());
        }
    }
    
    /**
     * Collects the connected, non-reserved, non-Chemical-Terms fields. For example, connected
     * fields "name" and "cas" give additionalFields "NAME,CAS" and additionalColumns [name, cas]
     * in the same order.
     */
    private void initAdditionalColumnsAndFields() {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        additionalColumns = new ArrayList<FieldInfo>();
        
        for (int i = 0; i < tableInfo.size(); i++) {
            FieldInfo fieldInfo = tableInfo.fieldAt(i);
            String fieldName = fieldInfo.getName().toUpperCase();
            if (FieldInfo.isReservedColumnName(fieldName) || !fieldInfo.isConnected()) {
                continue;
            }
            // Chemical terms based field infos are not included.
            if (!fieldInfo.isChemTermBased()) {
                // the first element does not need a separator
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(fieldName);
                additionalColumns.add(fieldInfo);
            }
        }
        additionalFields = sb.toString();
    }
    
    /**
     * Returns the number of rows imported by this run's counter. All failures inside the
     * processing loop, including halts on error, reach the caller wrapped in ExecutionException.
     */
    public int importFile(ConnectionHandler conh,
            String tableName,
            InputProducer molSource,
            ProgressWriter pw,
            TableInfo tableInfo,
            boolean isHaltAtError,
            int duplicateFilteringOption,
            boolean setChiralFlag,
            boolean allowEmptyStructures,
            boolean printDuplicates,
            boolean printNonDuplicates,
            PrintStream os,
            FileInfo fileInfo,
            boolean doNotImport,
            boolean storeDuplicates,
            boolean storeImported,
            String nameField,
            int count)
            throws SQLException, MolExportException, IOException, PropertyNotSetException, ExecutionException {
        this.conh = conh;
        this.tableName = tableName;
        this.molSource = molSource;
        this.progressWriter = pw;
        this.tableInfo = tableInfo;
        long timingStart = 0;
        long timingStop = 0;
        
        if (timing) {
            totalDbTime = 0;
        }
        
        // Decides between the INSERT and INSERT_WITH_ID handler modes, and whether setValues skips
        // the ID field.
        autoIncImport = tableInfo.getIdField().isAutoIncremented();
        progressWriter.setNote(notePrefix);
        
        // Committing every N rows only has an effect with autocommit off, so this combination is
        // logged as a warning.
        if (commitInterval > 1 && conh.getConnection().getAutoCommit() && log.isWarnEnabled()) {
            log.warn("commitInterval=" + commitInterval + ", but autocommit is on");
        }
        if (log.isDebugEnabled()) {
            log.debug("commitInterval=" + commitInterval + ", autoCommit=" + conh.getConnection().getAutoCommit());
        }
        // check if we are printing duplicates or all the molecules, then we get the format and fields from originaile source
        // and we are adding the fields to new file
        MolExporter exporter = null;
        String outFormat = null;
        if (printDuplicates || printNonDuplicates) {
            outFormat = fileInfo.getFormatString();
            // if the format is not set the format will be the default
            if (outFormat == null) {
                outFormat = "mrv";
            }
            // if the file was smiles or smarts then we must set the parameter to T
            if (outFormat.startsWith("smiles") ||
                    outFormat.startsWith("cxsmiles") ||
                    outFormat.startsWith("smarts") ||
                    outFormat.startsWith("cxsmarts")) {
                outFormat = outFormat + ":T";
                Vector fields = fileInfo.fieldNames;
                for (int x = 0; x < fields.size(); x++) {
                    if (x > 0) {
                        outFormat = outFormat + ":";
                    }
                    outFormat = outFormat + fields.get(x);
                }
            }
            try {
                exporter = new MolExporter(os, outFormat);
            } catch (IllegalArgumentException e) {
                // Rethrows the exporter's rejection of the format as the declared export
                // exception.
                throw new MolExportException("Initialized with invalid format", e);
            }
        }
        // Must come before createUpdateHandler, which passes additionalFields to the handler.
        initAdditionalColumnsAndFields();
        
        // Read once, so a change to autocommit during the import is not noticed.
        boolean autoCommit = conh.getConnection().getAutoCommit();
        UpdateHandler uh = createUpdateHandler(isHaltAtError);
        
        try { 
            uh.setSetChiralFlag(setChiralFlag);
            // With DUPLICATE_FILTERING_TABLE_OPTION, the handler keeps its own setting; any other
            // option overrides it.
            if (duplicateFilteringOption != UpdateHandler.DUPLICATE_FILTERING_TABLE_OPTION) {
                uh.setDuplicateFiltering(duplicateFilteringOption);
            }
            if (doNotImport) {
                uh.setImportDisabled(true);
            }
            
            if (nameField != null) {
                uh.setStructureNameField(nameField);
            }
            
            duplicateIDs = new ArrayList<Integer>();
            importedIDs = new IntArray();

            // Worker handlers are not created here; the factory builds one per work unit when the
            // processor asks for it.
            ConcurrentProcessor wup = createWorkUnitProcessor(isHaltAtError);

            try {
                orderedProcessor.set(wup);
                wup.start();
                
                while (!isCanceled() && wup.hasNext()) {
                    try {
                        // A count of -1 means no limit; otherwise, for example, count=100 stops
                        // the loop once 100 results have been taken.
                        if (count != -1 && processed >= count) {
                            break;
                        }
                        // Incremented before getNext, so a record whose retrieval fails still
                        // counts as processed and gets a number in error messages.
                        processed++;
                        final UpdateHandler.RowData rd = (UpdateHandler.RowData)wup.getNext();
                        if (!(progressWriter instanceof ProgressReporter)) {
                            progressWriter.setProgress(processed);
                        }
                        
                        // Updates the note for each of the first 10 molecules, then only on every
                        // 10th (20, 30, ...), which keeps progress updates cheap.
                        if (processed <= 10 || processed % 10 == 0) {
                            progressWriter.setNote(notePrefix + processed);
                        }

                        final MolRecord record = rd.molRecord;
                        final Molecule mol = rd.molecule;

                        if (nameField != null) {
                            rd.molName = mol.getName();
                        }

                        // Empty molecules are counted in empty and never reach the database.
                        if (!allowEmptyStructures && mol.getAtomCount() == 0) {
                            if (infoStream != null) {
                                infoStream.println("Structure " + processed + " is "
                                        + "an empty structure, skipped.");
                            }
                            empty++;
                            continue;
                        }

                        // setValues, setUpdateHandler and setRowData must run in this order for
                        // each record, since each step feeds the handler before execute.
                        setValues(tableInfo, record);
                        setUpdateHandler(uh, tableInfo);
                        uh.setRowData(rd);

                        boolean cannotImport = false;
                        if (timing) {
                            timingStart = System.currentTimeMillis();
                        }
                        
                        // When timing is on, only this call is added to totalDbTime.
                        int dupID = uh.execute(storeImported);
                        
                        if (timing) {
                            timingStop = System.currentTimeMillis();
                            totalDbTime += timingStop - timingStart;
                        }

                        // a negative result is the negated id of the existing duplicate
                        if (dupID < 0) {
                            dupID = -dupID;
                            duplicates++;
                            String errorString = "Structure " + processed + " already exists"
                                    + " (cd_id=" + dupID + ")";
                            if (storeDuplicates) {
                                duplicateIDs.add(dupID);
                            }
                            cannotImport = true;
                            if (infoStream != null) {
                                infoStream.println(errorString);
                            }
                        } else if (storeImported) {
                            // Imported IDs are collected only when storeImported is set, but
                            // imported is counted either way.
                            importedIDs.add(dupID);
                            imported++;
                        } else {
                            imported++;
                        }
                        
                        // With commitInterval 500 and autocommit off, commits happen after
                        // imported reaches 500, 1000, and so on; update logs are saved first.
                        if (!autoCommit && commitInterval > 0 && imported % commitInterval == 0) {
                            uh.saveUpdateLogs();
                            conh.getConnection().commit();
                            if (log.isDebugEnabled()) {
                                log.debug("Committed at 'imported'=" + imported);
                            }
                        }
                        //print the molecule if we have error or print the molecule if no error
                        if ((printDuplicates && cannotImport) ||
                                (printNonDuplicates && !cannotImport)) {
                            // The molecule is parsed again from the molfile, and the source
                            // record's properties are copied onto it so that the output keeps its
                            // data fields.
                            Molecule molToPrint = MolImporter.importMol(record.getMolfile());
                            MRecord mrec = record.getMRecord();
                            MPropertyContainer props = mrec.getPropertyContainer();
                            String[] keys = props.getKeys();
                            for (int x = 0; x < keys.length; x++) {
                                String key = keys[x];
                                Object value = props.getObject(key);
                                molToPrint.setPropertyObject(key, value);
                            }
                            exporter.write(molToPrint);
                        }
                    } catch (Throwable e) {
                        System.err.println("Error in molecule " + processed);
                        if (infoStream != null && infoStream != System.err) {
                            infoStream.println("Error in molecule " + processed);
                        }
                        if (isHaltAtError) {
                            if (infoStream != null && infoStream != System.err) {
                                e.printStackTrace(infoStream);
                            }
                            log.warn("Unexpected error during DB import", e);
                            throw new TransferException("Unexpected error during DB import: " + e.getMessage(), e);
                        } else {
                            log.warn("Unexpected error during DB import", e);
                            continue;
                        }
                    } // catch
                } // while
                // Commits the rows imported since the last interval commit.
                if (!autoCommit) {
                    uh.saveUpdateLogs();
                    conh.getConnection().commit();
                }
                
                // Stops the worker processor when the loop ended by cancellation rather than by
                // running out of input.
                if (isCanceled()) {
                    wup.cancel();
                }
            } catch(Throwable throwable) {
                throw new ExecutionException(throwable);
            } finally {
                try {
                    // Waits without a time limit for the workers to finish. An exception thrown
                    // from this finally replaces any exception already on its way out.
                    wup.cleanup(Long.MAX_VALUE);
                } catch (Throwable tbl) {
                    if (isHaltAtError) {
                        throw new ExecutionException(tbl);
                    }
                }
            }
            
        } finally {
            // Closes the exporter, the main handler, all worker handlers and the progress writer
            // on every exit path; the worker list is cleared even if a close throws.
            if (exporter != null) {
                exporter.close();
            }
            uh.close();
            synchronized (workerHandlers) {
                try {
                    for (UpdateHandler wuh : workerHandlers) {
                        wuh.close();
                    }
                } finally {
                    workerHandlers.clear();
                }
            }
            progressWriter.close();
            if (log.isDebugEnabled()) {
                log.debug("processed=" + processed +
                        ", duplicates=" + duplicates + ", imported=" + imported);
            }
        }
        
        return imported;
    }
    
    /**
     * The factory gives each work unit its own UpdateHandler and registers it so that importFile
     * can close it.
     */
    private ConcurrentProcessor createWorkUnitProcessor(final boolean isHaltOnError) {
        WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
            public WorkUnit createWorkUnit() throws Exception {
                UpdateHandler wuh = createUpdateHandler(isHaltOnError);
                synchronized (workerHandlers) {
                    workerHandlers.add(wuh);
                }
                return new UpdateHandlerAdapter(wuh);
            }
        };
        
        return ConcurrentProcessors.create(resultOrder, molSource, workUnitFactory);
    }
    
    /**
     * Only sets the flag; the import loop stops before taking the next record.
     */
    public void cancel() {
        if (log.isDebugEnabled()) {
            log.debug("canceled at: ", new Exception());
        }
        cancelled = true;
    }

    public ArrayList<Integer> getDuplicateIDs() {
        return duplicateIDs;
    }

    public IntArray getImportedIDs() {
        return importedIDs;
    }

    public int getDuplicates() {
        return duplicates;
    }

    public int getEmpty() {
        return empty;
    }

    public int getProcessed() {
        return processed;
    }

    public int getImported() {
        return imported;
    }
    
    /**
     * Cancellation can come from the progress writer or from cancel(); either one ends the import
     * loop.
     */
    public boolean isCanceled() {
        boolean retval = progressWriter.isCanceled() || cancelled;
        if (log.isDebugEnabled() && retval) {
            log.debug("progressWriter.isCancelled()=" + progressWriter.isCanceled()
                    + ", this.cancelled=" + cancelled);
        }
        return retval;
    }
    
    public void setCommitInterval(long commitInterval) {
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }
    
    /**
     * @param commitInterval value to check
     * @throws IllegalArgumentException
     */
    public static void checkCommitInterval(long commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException("Commit interval must be greater than zero");
        }
    }
    
    public boolean isTiming() {
        return timing;
    }
    
    public void setTiming(boolean timing) {
        this.timing = timing;
    }
    
    /**
     * Reset at the start of importFile only when timing is on; otherwise it keeps the previous
     * value.
     */
    public long getTotalDbTime() {
        return totalDbTime;
    }

    public int getResultOrder() {
        return resultOrder;
    }

    /**
     * Only 0 and 1 are accepted; the value takes effect when importFile builds its processor, so
     * it must be set before that call.
     */
    public void setResultOrder(int rowOrderPolicy) {
        switch (rowOrderPolicy) {
        case 0:
        case 1:
            resultOrder = rowOrderPolicy;
            break;
        default:
            throw new IllegalArgumentException("Row order policy: " + rowOrderPolicy);
        }
    }
}
