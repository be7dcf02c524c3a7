/*
 * Writes a text report of a structure-checking run by filling the escape characters of a
 * CheckerLogPattern with values from each checked structure, on top of the counters that
 * SummarizerLogger keeps. Each of onFirstCheck, onFix and onLastCheck passes its call to the
 * superclass first, then records it again in a private StructureLog. onLastCheck finalizes that
 * log, writes either one line per logged checker or one line per structure, and then resets the
 * log. The title and header are written when the logger is built, and closeLog or close appends a
 * summary built from the superclass statistics. Calls are expected per structure as onFirstCheck,
 * any onFix calls, then onLastCheck, and once at the end as closeLog or close.
 */
package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This implementation writes its log by using a {@link CheckerLogPattern}.
 * 
 */
public class TemplateBasedLogger extends SummarizerLogger implements Closeable, Flushable {

    private CheckerLogPattern pattern;
    private PrintStream stream;
    /**
     * A log kept apart from the superclass's private one, filled with the same calls, so entry
     * details stay readable here until the structure's row is written.
     */
    private StructureLog processedErrors = new StructureLog();
    /**
     * Starts at 1, so the 'i' value is 1-based; 'l' and 'p' subtract 1 before asking the
     * superclass's 0-based file mapping.
     */
    private int structureIndex = 1;

    /**
     * Initializes the instance by using a pattern and an output stream.
     * 
     * @param pattern
     *            the pattern that will be used.
     * @param stream
     *            the output stream where the logs will be directed.
     */
    public TemplateBasedLogger(CheckerLogPattern pattern, OutputStream stream) {
        this.pattern = pattern;
        this.stream = new PrintStream(stream);
        // The title and header are printed right away, each followed by the line separator, so
        // they come before any structure row; a null title or header is skipped.
        if (pattern.getTitle() != null) {
            this.stream.print(pattern.getTitle());
            this.stream.print(pattern.getLineSeparator());
        }
        if (pattern.getHeader() != null) {
            this.stream.print(pattern.getHeader());
            this.stream.print(pattern.getLineSeparator());
        }
    }

    /**
     * @see SummarizerLogger#onFirstCheck(beldetia.struc.Molecule, java.util.List)
     */
    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        super.onFirstCheck(molecule, resultList);
        for (StructureCheckerResult result : resultList) {
            processedErrors.addLogEntry(result, molecule);
        }
    }

    /**
     * @see SummarizerLogger#onFix(beldetia.struc.Molecule, beldetia.struc.Molecule, beldetia.checkers.result.StructureCheckerResult, beldetia.fixers.StructureFixer, boolean)
     */
    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        super.onFix(originalMolecule, fixedMolecule, checkerResult, appliedFixer, fixResult);
        processedErrors.addLogEntry(checkerResult, appliedFixer, originalMolecule, fixedMolecule, fixResult);
    }

    /**
     * @see SummarizerLogger#onLastCheck(beldetia.struc.Molecule, java.util.List)
     */
    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        super.onLastCheck(molecule, resultList);
        // Marks entries whose checker no longer reports an error as fixed by a previous fixer,
        // which getFixerName later shows as "Fixed already".
        processedErrors.finalize(resultList);
        // An invalid pattern writes no rows, but structureIndex still advances, so later rows keep
        // their true structure numbers.
        if (pattern.isValid()) {
            if (pattern.allowsMultipleRows()) {
                logMultiLine();
            } else {
                logSingleLine();
            }
        }
        structureIndex++;
    }

    private void logMultiLine() {
        // Writes one line per logged checker, so a structure with no errors writes nothing. Parts
        // and escape characters alternate: part 0, value of escape 0, part 1, and so on. For
        // example, parts ["", ": ", ""] with escapes ['i','c'] give "3: " followed by the checker
        // name.
        for (StructureChecker error : processedErrors.getLogEntries().keySet()) {
            stream.print(pattern.getParts().get(0));
            StructureLog.LogEntry entry = processedErrors.getLogEntries().get(error);
            for (int i = 1; i < pattern.getParts().size(); i++) {
                stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), entry));
                stream.print(pattern.getParts().get(i));
            }
            stream.print(pattern.getLineSeparator());
        }
        // Resets the log so that the next structure's rows do not repeat these entries.
        processedErrors = new StructureLog();
    }

    /**
     * Writes exactly one line per structure, even when it has no errors.
     */
    private void logSingleLine() {
        stream.print(pattern.getParts().get(0));
        for (int i = 1; i < pattern.getParts().size(); i++) {
            // A list escape expands to one value per logged checker, joined by the entry
            // separator. The separator goes before every value except the first, because entry is
            // still null before the first pass. Other escapes are filled once, with no entry.
            if (CheckerLogPattern.getListEscapeSequences().contains(pattern.getEscapeCharacters().get(i - 1))) {
                StructureLog.LogEntry entry = null;
                for (StructureChecker checker : processedErrors.getLogEntries().keySet()) {
                    if (entry != null) {
                        stream.print(pattern.getEntrySeparator());
                    }
                    entry = processedErrors.getLogEntries().get(checker);
                    stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), entry));
                }
            } else {
                stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), null));
            }
            stream.print(pattern.getParts().get(i));
        }
        processedErrors = new StructureLog();
        stream.print(pattern.getLineSeparator());
    }

    /**
     * @see SummarizerLogger#closeLog()
     */
    @Override
    public void closeLog() {
        super.closeLog();
        // Runs after super.closeLog(), which has already counted the last file, so the summary
        // includes it.
        stream.print(pattern.getLineSeparator());
        if (pattern.getSummary() != null) {
            stream.print(SimplePattern.getValue(pattern.getSummary(), getSummaryValues()));
        }
        // Flushes the stream without closing it; close() also closes the stream.
        stream.flush();
    }

    /**
     * Gets the value for the requested escape character with the provided arguments.
     * 
     * @param id
     *            the id of the structure for which the log entry is written.
     * @param character
     *            the pattern-specific escape character.
     * @param entry
     *            additional information about the log entry that is written out.
     * @return string value that replaces the escape character in the pattern.
     */
    private String getValueOf(long id, char character, StructureLog.LogEntry entry) {
        StringBuilder result = new StringBuilder();
        StructureCheckerResult checkerResult = entry == null ? null : entry.getResult();
        StructureFixer fixer = entry == null ? null : entry.getFixer();
        Molecule original = entry == null ? null : entry.getOriginalStructure();
        switch (character) {
            case 's':
                try {
                    // Exports the molecule as it was before the fix when one was recorded;
                    // otherwise it exports the fixed molecule, which falls back to the checker
                    // result's molecule.
                    result.append(MolExporter.exportToFormat(original == null ? entry.getFixedMolecule() : original, pattern.getFormat()));
                } catch (IOException ex) {
                    // A failed export does not stop the report: the error is logged and a
                    // placeholder text is written in its place.
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error happened in report generation: " + ex.getMessage());
                    result.append("ERROR in molecule export");
                }
                break;
            case 'o':
                try {
                    result.append(MolExporter.exportToFormat(checkerResult == null ? original : entry.getFixedMolecule(), pattern.getFormat()));
                } catch (IOException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error happened in report generation: " + ex.getMessage());
                    result.append("ERROR in molecule export");
                }
                break;
            case 'l':
                // Converts the 1-based id to the superclass's 0-based index and converts the
                // result back. For example, id 5 with files of 3 and 4 structures gives file index
                // 1, and 2 is printed.
                Long index = getFileIndexFor(id - 1);
                if (index != null) {
                    result.append(index + 1);
                }
                break;
            case 'i':
                result.append(id);
                break;
            case 'p':
                String fileName = getFileNameFor(id - 1);
                if (fileName != null) {
                    result.append(fileName);
                }
                break;
            case 'c':
                if (checkerResult != null) {
                    result.append(checkerResult.getName());
                }
                break;
            // 'r' appends the fixer name even when there is no checker result, while 'R' appends
            // it only after a checker name.
            case 'r':
                if (checkerResult != null) {
                    result.append(checkerResult.getName());
                }
                if (null != getFixerName(fixer, entry)) {
                    result.append(pattern.getFixerSeparator());
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'C':
                if (checkerResult != null) {
                    result.append(checkerResult.getName());
                }
                break;
            case 'R':
                if (checkerResult != null) {
                    result.append(checkerResult.getName());
                    if (getFixerName(fixer, entry) != null) {
                        result.append(pattern.getFixerSeparator());
                        result.append(getFixerName(fixer, entry));
                    }
                }
                break;
            case 'f':
                if (getFixerName(fixer, entry) != null) {
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'F':
                if (getFixerName(fixer, entry) != null) {
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'x':
                // Prints "true" or "false"; with no entry it prints "false". Escape characters not
                // listed here produce an empty string.
                result.append(entry == null ? false : entry.isFixed());
                break;
        }
        return result.toString();
    }

    /**
     * With no fixer, the name is derived from the entry's flags in order: not fixed gives null,
     * fixed by a previous fixer gives "Fixed already", manual gives "Manual Fix", and any other
     * fixed entry gives "Unknown Fix". The two flag getters already return false unless the entry
     * is fixed.
     */
    private String getFixerName(StructureFixer fixer, StructureLog.LogEntry entry) {
        String result = null;
        if (fixer != null) {
            result = fixer.getDescriptor().getName();
        } else if (!entry.isFixed()) {
            result = null;
        } else if (entry.isFixedByPreviousFixer()) {
            result = "Fixed already";
        } else if (entry.isManualFix()) {
            result = "Manual Fix";
        } else {
            result = "Unknown Fix";
        }
        return result;
    }

    /**
     * Maps each summary escape character to a count from the superclass. Because it is protected,
     * subclasses can add or replace values for their own summary patterns.
     */
    protected Map<Character, String> getSummaryValues() {
        HashMap<Character, String> result = new HashMap<Character, String>();
        result.put('s', String.valueOf(getStructureCount()));
        result.put('i', String.valueOf(getFileCount()));
        result.put('c', String.valueOf(getErrorCount()));
        result.put('f', String.valueOf(getFixedErrorCount()));
        result.put('n', String.valueOf(getNotFixedErrorCount()));
        result.put('a', String.valueOf(getErrorStructureCount()));
        result.put('b', String.valueOf(getFixedStructureCount()));
        result.put('x', String.valueOf(getNotFixedStructureCount()));
        result.put('d', String.valueOf(getErrorFileCount()));
        result.put('e', String.valueOf(getFixedFileCount()));
        result.put('y', String.valueOf(getNotFixedFileCount()));
        return result;
    }

    /**
     * Calls {@link #closeLog()} and {@link PrintStream#close()}.
     */
    @Override
    public void close() throws IOException {
        // close already runs closeLog, so calling closeLog and then close writes the summary
        // twice.
        closeLog();
        stream.close();
    }

    /**
     * Calls {@link PrintStream#flush()}.
     */
    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    public void setFormat(String reportFormat) {
        // Changes the export format used by 's' and 'o' for every row written after this call.
        pattern.setFormat(reportFormat);
    }
}
