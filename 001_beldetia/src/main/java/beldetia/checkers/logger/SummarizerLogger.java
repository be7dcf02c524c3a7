package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An implementation of {@link StructureCheckerLogger} which collects information about the error
 * statistics. Subclasses may use this information to create custom log formats.
 * 
 */
public class SummarizerLogger implements StructureCheckerLogger {

    /**
     * Zero-based count of structures finished by onLastCheck. It only increases.
     */
    private int structureIndex = 0;
    private String lastFileName = null;
    /**
     * Maps file name to molecule count, in input order. A negative count matches every later
     * structure.
     */
    private LinkedHashMap<String, Integer> entryInfo;
    private int structureCount = 0;
    private int errorCount = 0;
    private int errorStructureCount = 0;
    private int errorFileCount = 0;
    private int fixedErrorCount = 0;
    private int fixedStructureCount = 0;
    private int fixedFileCount = 0;
    /**
     * Per-structure log. It is replaced on each onFirstCheck and after each finalizeEntry.
     */
    private StructureLog processedErrors = new StructureLog();
    private boolean fileContainsError = false;
    /**
     * Starts true and is reset to true for each file. One structure with an unfixed error makes it
     * false.
     */
    private boolean fileIsFixed = true;
    private String currentFileName = null;
    private int fileCount = 0;
    private long currentStructureIndex = 0;

    /**
     * Processes a molecule before any corrections were applied.<br>
     * Should be called by a StructureChecker.checkStructure method.
     * 
     * @param molecule
     *            the molecule that is checked.
     * @param resultList
     *            the current collection of the encountered results.
     */
    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // A change of file name closes the statistics of the previous file before this structure
        // is logged.
        String fileName = getFileNameFor(structureIndex);
        if (fileName != null && fileName != lastFileName) {
            // log new file
            finalizeFile();
            lastFileName = fileName;
        }
        currentStructureIndex++;
        // Errors left over from an unfinished structure are dropped.
        processedErrors = new StructureLog();
        for (StructureCheckerResult result : resultList) {
            processedErrors.addLogEntry(result, molecule);
        }
    }

    /**
     * Should be called after a correction is applied.<br>
     * Should be called by a StructureChecker.checkStructure method.
     * 
     * @param originalMolecule
     *            the original molecule before the fix was applied.
     * @param fixedMolecule
     *            the molecule after the fix was applied.
     * @param checkerResult
     *            the error for which the fix is applied
     * @param appliedFixer
     *            the fix applied.
     * @param fixResult
     *            the result of the fix (true if successful).
     */
    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        processedErrors.addLogEntry(checkerResult, appliedFixer, originalMolecule, fixedMolecule, fixResult);
    }

    /**
     * Finalizes the processing of a molecule.<br>
     * Should be called by a StructureChecker.checkStructure method.
     * 
     * @param molecule
     *            the final molecule after all corrections were applied.
     * @param resultList
     *            is the resulting list of errors.
     */
    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        processedErrors.finalize(resultList);
        // Counts are taken only after finalize, so errors that disappeared by the last check count
        // as fixed.
        finalizeEntry(structureIndex);
        structureIndex++;
    }

    /**
     * Should be called when processing all molecules has finished.<br>
     * Finalizes the statistics of the last file.
     */
    @Override
    public void closeLog() {
        finalizeFile();
    }

    /**
     * Finalizes a file processing.
     */
    private void finalizeFile() {
        // A file with no errors counts neither as an error file nor as a fixed file.
        if (fileContainsError) {
            errorFileCount++;
            if (fileIsFixed) {
                fixedFileCount++;
            }
        }
        fileContainsError = false;
        fileIsFixed = true;
    }

    private void finalizeEntry(long structureId) {
        // structureIndex starts at zero and only grows, so every finished structure is counted.
        if (structureId >= 0) {
            structureCount++;
        }
        int errors = 0;
        int fixes = 0;
        for (StructureChecker checker : processedErrors.getLogEntries().keySet()) {
            StructureLog.LogEntry entry = processedErrors.getLogEntries().get(checker);
            // StructureLog never stores null entries, so errors equals the number of checkers that
            // reported.
            if (entry != null) {
                errors++;
                if (entry.isFixed()) {
                    fixes++;
                }
            }
        }
        errorCount += errors;
        fixedErrorCount += fixes;
        if (errors > 0) {
            errorStructureCount++;
            fileContainsError = true;
            // fixes cannot exceed errors, so this holds only when every error of the structure was
            // fixed. Example: 3 errors and 3 fixes count as fixed; 3 errors and 2 fixes mark the
            // file unfixed.
            if (errors <= fixes) {
                fixedStructureCount++;
            } else {
                fileIsFixed = false;
            }
        }
        processedErrors = new StructureLog();
    }

    /**
     * Sets the informations needed to map the structure index to an index within the input file
     * (the input is expected to be composed of several files).
     * 
     * @param entryInfo
     *            A map representation of the hierarchical structure of the processed files.<ul>
     *            <li>keys represents absolute path for input files,</li>
     *            <li>values represents the amount of molecules in each file</li></ul>
     */
    public void setEntryInfo(LinkedHashMap<String, Integer> entryInfo) {
        this.entryInfo = entryInfo;
    }

    /**
     * Sets the informations needed to map the structure index to an index within the input file
     * (the input is expected to be composed of several files).<br>
     * You can use {@link #setEntryInfo(LinkedHashMap)} method if you have a more sophisticated
     * input provision.<br>
     * <b>NOTE:</b> It is strongly is recommended to provide files directly because the internal
     * implementation force this method to read files twice in order to calculate all required
     * values.<p>
     * Considerations:<ul>
     * <li>files that do not exists are treated as <b>Standard Input</b> with multiplexed values</li>
     * <li>formats are discovered using {@link MolImporter}</li></ul>
     * 
     * @param filePaths
     *            a list of files those mapping are needed.
     */
    public void setEntryInfo(List<String> filePaths) {
        // Files are read completely here and again during processing. A path that fails to parse
        // gets no entry and is not counted by getFileCount.
        entryInfo = new LinkedHashMap<String, Integer>();
        for (String path : filePaths) {
            try {
                File file = new File(path);
                // A path that names no existing file is parsed as literal input text and logged
                // under "Standard Input". Several such paths share that one key, and the last
                // count wins.
                boolean stdin = !file.exists();
                InputStream in = createInputStream(path);
                try {
                    MolImporter importer = new MolImporter(in);
                    int count = 0;
                    while (importer.skipRecord()) {
                        count++;
                    }
                    entryInfo.put(stdin ? "Standard Input" : file.getName(), count);
                } finally {
                    in.close();
                }
            } catch (MolFormatException ex) {
                // ignore
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * An existing file is opened as a file stream. Any other string becomes a stream of its own
     * bytes in the platform default charset.
     */
    private InputStream createInputStream(String inputString) {
        InputStream inputStream = null;
        File inputFile = new File(inputString);
        if (inputFile.exists()) {
            try {
                inputStream = new FileInputStream(inputFile);
            } catch (FileNotFoundException ex) {
                // This is reached only if the file cannot be opened despite existing.
                throw new IllegalArgumentException(ex);
            }
        } else {
            inputStream = new ByteArrayInputStream(inputString.getBytes());
        }
        return inputStream;
    }

    /**
     * Gets the file path of a given structure index by using the provided mapping information
     * {@link #setEntryInfo(LinkedHashMap)}.
     * 
     * @param structureId
     *            the index of the structure for which the file path is looking for.
     * @return the file path of the provided structure index or <code>null</code> if it cannot be
     *         discovered.
     */
    protected String getFileNameFor(long structureId) {
        // structureId is zero-based. Example: with {a=3, b=2}, ids 0-2 map to a, 3-4 map to b, and
        // 5 or more give null.
        String result = null;
        if (entryInfo != null && !entryInfo.isEmpty()) {
            long count = 0;
            for (String fileName : entryInfo.keySet()) {
                int length = entryInfo.get(fileName);
                // A negative length takes all remaining ids.
                if (length >= 0) {
                    count += length;
                    if (count > structureId) {
                        return fileName;
                    }
                } else {
                    return fileName;
                }
            }
        } else {
            // Without entry info, the name from setFileName is used for every id.
            if (currentFileName != null) {
                result = currentFileName;
            }
        }
        return result;
    }

    /**
     * Gets the index of a structure within its file by the structure index counter.<p>
     * The counting based on the provided mapping information {@link #setEntryInfo(LinkedHashMap)}.
     * 
     * @param structureId
     *            the index of the structure for which the internal file related index is looking
     *            for.
     * @return the internal file related index of the provided structure index.
     */
    protected Long getFileIndexFor(long structureId) {
        Long result = null;
        if (entryInfo != null && !entryInfo.isEmpty()) {
            long count = 0;
            for (String fileName : entryInfo.keySet()) {
                int length = entryInfo.get(fileName);
                if (length >= 0) {
                    // This follows the same walk as getFileNameFor but returns the offset inside
                    // the file. Example: with {a=3, b=2}, id 3 gives 0, id 4 gives 1, and id 5
                    // gives null.
                    if (count + length > structureId) {
                        return structureId - count;
                    } else {
                        count += length;
                    }
                } else {
                    return structureId - count;
                }
            }
        } else {
            if (currentFileName != null) {
                // currentStructureIndex counts the structures begun since setFileName.
                result = currentStructureIndex - 1;
            }
        }
        return result;
    }

    /**
     * Gets the number of processed files.
     * 
     * @return the number of processed files.
     */
    public int getFileCount() {
        // Entry info, when set, overrides the count of setFileName calls.
        return entryInfo == null ? fileCount : entryInfo.size();
    }

    /**
     * Gets the number of processed structures.
     * 
     * @return the number of processed structures.
     */
    public long getStructureCount() {
        return structureCount;
    }

    /**
     * Gets the number of detected error/bugs.
     * 
     * @return the number of detected error/bugs.
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Gets the number of structures including at least one error/bug.
     * 
     * @return the number of structures including at least one error/bug.
     */
    public int getErrorStructureCount() {
        return errorStructureCount;
    }

    /**
     * Gets the number of files including at least one error/bug.
     * 
     * @return the number of files including at least one error/bug.
     */
    public int getErrorFileCount() {
        return errorFileCount;
    }

    /**
     * Gets the number of fixed error/bugs.
     * 
     * @return the number of fixed error/bugs.
     */
    public int getFixedErrorCount() {
        return fixedErrorCount;
    }

    /**
     * Gets the number of structures whose every error/bug was fixed.
     * 
     * @return the number of structures whose every error/bug was fixed.
     */
    public int getFixedStructureCount() {
        return fixedStructureCount;
    }

    /**
     * Gets the number of not fixed error/bugs.
     * 
     * @return the number of not fixed error/bugs.
     */
    public int getNotFixedErrorCount() {
        // Derived from the two counters so it always agrees with them. Example: 5 errors with 3
        // fixed gives 2.
        return errorCount - fixedErrorCount;
    }

    /**
     * Gets the number of structures including at least one not fixed error/bug.
     * 
     * @return the number of structures including at least one not fixed error/bug.
     */
    public int getNotFixedStructureCount() {
        return errorStructureCount - fixedStructureCount;
    }

    /**
     * Gets the number of files whose every error/bug was fixed.
     * 
     * @return the number of files whose every error/bug was fixed.
     */
    public int getFixedFileCount() {
        return fixedFileCount;
    }

    /**
     * Gets the number of files including at least one not fixed error/bug.
     * 
     * @return the number of files including at least one not fixed error/bug.
     */
    public int getNotFixedFileCount() {
        return errorFileCount - fixedFileCount;
    }

    /**
     * Sets the name of the file currently processed; {@link #setEntryInfo(LinkedHashMap)} can be
     * used to preset entries instead.
     * 
     * @param val
     *            the name of the current file.
     */
    public void setFileName(String val) {
        // Starting a new file resets its local index.
        currentStructureIndex = 0;
        currentFileName = val;
        // The first name seeds lastFileName so the first structure does not close an empty
        // previous file.
        if (lastFileName == null) {
            lastFileName = val;
        }
        // Used by getFileCount only when no entry info is set.
        fileCount++;
    }
}
