package beldetia.alchemist.structurechecker.log;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The report of a Structure Checker run: one entry for each structure with problems (its file and
 * number, the problems and how they ended) and the counts of the run. It is written as tab
 * separated text.
 */
public class StructureCheckerLog {

    /**
     * One structure of the report.
     */
    public static final class Entry {
        private final String file;
        private final int index;
        private final String problems;
        private final String status;

        Entry(String file, int index, String problems, String status) {
            this.file = file;
            this.index = index;
            this.problems = problems;
            this.status = status;
        }

        public String getFile() {
            return file;
        }

        public int getIndex() {
            return index;
        }

        public String getProblems() {
            return problems;
        }

        public String getStatus() {
            return status;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    private boolean canceled = false;
    private int checkedStructureCount = 0;
    private int structureWithDetectedProblemsCount = 0;
    private int automaticallyFixedStructureCount = 0;
    private int userFixedStructureCount = 0;
    private int savedWithErrorsCount = 0;
    private int savedToOutputCount = 0;
    private int savedToProblemCount = 0;
    private int notSavedCount = 0;

    /**
     * @return a new, empty report
     */
    public static StructureCheckerLog createLog() {
        return new StructureCheckerLog();
    }

    /**
     * Adds a structure whose problems remained.
     */
    public synchronized void addEntry(File file, int index, StructureCheckerResult[] results) {
        addEntry(file, index, results, false);
    }

    /**
     * Adds a structure with its problems; fixedByUser tells that the user's fix solved them.
     */
    public synchronized void addEntry(File file, int index, StructureCheckerResult[] results, boolean fixedByUser) {
        StringBuilder problems = new StringBuilder();
        for (StructureCheckerResult result : results) {
            problems.append(problems.length() > 0 ? ", " : "").append(result.getName());
        }
        entries.add(new Entry(name(file), index, problems.toString(), fixedByUser ? "Fixed manually" : "Not fixed"));
    }

    /**
     * Adds a problem of a structure that a fixer solved.
     */
    public synchronized void addEntry(File file, int index, StructureCheckerResult result, StructureFixer fixer) {
        entries.add(new Entry(name(file), index, result.getName(), "Fixed by " + fixer.getName()));
    }

    private static String name(File file) {
        return file == null ? "" : file.getPath();
    }

    public synchronized List<Entry> getEntries() {
        return new ArrayList<Entry>(entries);
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setCheckedStructureCount(int count) {
        checkedStructureCount = count;
    }

    public void setStructureWithDetectedProblemsCount(int count) {
        structureWithDetectedProblemsCount = count;
    }

    public void setAutomaticallyFixedStructureCount(int count) {
        automaticallyFixedStructureCount = count;
    }

    public void setUserFixedStructureCount(int count) {
        userFixedStructureCount = count;
    }

    public void setSavedWithErrorsCount(int count) {
        savedWithErrorsCount = count;
    }

    public void setSavedToOutputCount(int count) {
        savedToOutputCount = count;
    }

    public void setSavedToProblemCount(int count) {
        savedToProblemCount = count;
    }

    public void setNotSavedCount(int count) {
        notSavedCount = count;
    }

    /**
     * Writes the report to a file.
     */
    public static void saveLog(File file, StructureCheckerLog log) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            saveLog(out, log);
        }
    }

    /**
     * Writes the report as tab separated text: a header line, the entries and the counts. The
     * stream is flushed, not closed.
     */
    public static void saveLog(OutputStream outputStream, StructureCheckerLog log) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        writer.println("File\tStructure\tProblems\tResult");
        for (Entry entry : log.getEntries()) {
            writer.println(entry.file + "\t" + entry.index + "\t" + entry.problems + "\t" + entry.status);
        }
        writer.println();
        writer.println(log.canceled ? "Process has been canceled." : "Process completed.");
        writer.println("Structures checked:\t" + log.checkedStructureCount);
        writer.println("Structures with problems:\t" + log.structureWithDetectedProblemsCount);
        writer.println("Structures fixed automatically:\t" + log.automaticallyFixedStructureCount);
        writer.println("Structures fixed manually:\t" + log.userFixedStructureCount);
        writer.println("Structures saved with errors:\t" + log.savedWithErrorsCount);
        writer.println("Accepted structures:\t" + log.savedToOutputCount);
        writer.println("Discarded structures saved:\t" + log.savedToProblemCount);
        writer.println("Discarded structures not saved:\t" + log.notSavedCount);
        writer.flush();
        if (writer.checkError()) {
            throw new IOException("Cannot write the report");
        }
    }
}
