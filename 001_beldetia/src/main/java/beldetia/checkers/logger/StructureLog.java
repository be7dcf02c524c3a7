package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores information of structure modifications during a structure checking process.
 * 
 */
public class StructureLog {

    /**
     * Insertion order is kept, so entries come out in the order their checkers first reported an
     * error. There is at most one entry per checker, keyed by result.getSource().
     */
    private Map<StructureChecker, LogEntry> logEntries = new LinkedHashMap<StructureChecker, LogEntry>();

    /**
     * Returns a structureChecker-result map with all the detected structureChecker errors.<br>
     * The values represent the fixes that were needed to fix the errors.
     * 
     * @return The map with the processed structureChecker results.
     */
    public Map<StructureChecker, LogEntry> getLogEntries() {
        // This returns the live map, so callers see later updates made through this log.
        return logEntries;
    }

    /**
     * Initializes a loggings or gives information about a first corrections of an errors that were
     * corrected by a previous correction.
     * 
     * @param result
     *            the result of a structureChecker.
     * @param original
     *            the original molecule.
     */
    public void addLogEntry(StructureCheckerResult result, Molecule original) {
        // Only the first result per checker is kept. A later call for the same checker leaves the
        // entry, including its original structure, unchanged.
        if (!logEntries.containsKey(result.getSource())) {
            LogEntry entry = new LogEntry(result);
            entry.setOriginalStructure(original);
            logEntries.put(result.getSource(), entry);
        }
    }

    /**
     * Logs the modification of a result with a fixer.
     * 
     * @param result
     *            the result that is already logged.
     * @param fixer
     *            the fixer that was successfully applied.
     * @param original
     *            the structure before the application of a fixer.
     * @param fixedMolecule
     *            the molecule that was fixed.
     * @param fixed
     *            true if the molecule was fixed.
     */
    public void addLogEntry(StructureCheckerResult result, StructureFixer fixer, Molecule original, Molecule fixedMolecule, boolean fixed) {
        if (!logEntries.containsKey(result.getSource())) {
            LogEntry entry = new LogEntry(result, fixer, fixed);
            entry.setOriginalStructure(original);
            entry.setFixedMolecule(fixedMolecule);
            logEntries.put(result.getSource(), entry);
        } else {
            // The stored result stays as it is. Only the original structure and fix state are
            // refreshed, so original now holds the structure just before this fixer ran.
            LogEntry entry = logEntries.get(result.getSource());
            entry.setOriginalStructure(original);
            // A null fixer is recorded as a manual fix, not as a fixer fix.
            if (fixer != null) {
                entry.setFixer(fixer);
                // setFixed must run after setFixer, because setFixer forces fixed to true and the
                // reported outcome has to win.
                entry.setFixed(fixed);
                entry.setFixedByPreviousFixer(false);
                entry.setManualFix(false);
                entry.setFixedMolecule(fixedMolecule);
            } else {
                // Any fixer recorded earlier for this checker is kept here.
                entry.setFixed(fixed);
                entry.setFixedByPreviousFixer(false);
                entry.setManualFix(true);
                entry.setFixedMolecule(fixedMolecule);
            }
        }
    }

    /**
     * Finalizes the detected errors and fixes to be logged.<br>
     * Structureheckers in previously detected errors does not to be listed in the errors anymore
     * are marked as they successfully fixed.
     * 
     * @param resultList
     *            the list of the results of the latest structureChecking event.
     */
    public void finalize(List<StructureCheckerResult> resultList) {
        // The final state comes from the last check: a checker still reporting is unfixed, and a
        // missing one counts as fixed. Results whose checker has no entry are ignored, and an
        // empty list marks every entry fixed.
        for (StructureChecker checker : logEntries.keySet()) {
            boolean found = false;
            for (StructureCheckerResult result : resultList) {
                if (result.getSource().equals(checker)) {
                    found = true;
                    logEntries.get(checker).setFixed(false);
                }
            }
            if (!found) {
                logEntries.get(checker).setFixed(true);
                // This flag is also set for checkers whose own fixer ran. Readers that look at the
                // fixer first still report that fixer.
                logEntries.get(checker).setFixedByPreviousFixer(true);
            }
        }
    }

    /**
     * Represents a single entry containing a checkerResult error and a fix that corrected an
     * erroneos structure.
     * 
     */
    public static class LogEntry {

        /**
         * The manualFix and fixedByPreviousFixer flags are reported only while fixed is true.
         */
        private StructureCheckerResult result;
        private StructureFixer fixer;
        private boolean fixed = false;
        private boolean manualFix = false;
        private boolean fixedByPreviousFixer = false;
        private Molecule original;
        private Molecule fixedMolecule;

        /**
         * Initialises a log entry wth an error and default values.
         * 
         * @param result
         *            the result of a structureChecker.
         */
        public LogEntry(StructureCheckerResult result) {
            this.result = result;
        }

        /**
         * Initialises a log entry with error, fixer, and fix-result values.
         * 
         * @param result
         *            the result of a structureChecker.
         * @param fixer
         *            the fixer that was applied.
         * @param fixed
         *            true if the structure was fixed, false otherwice.
         */
        public LogEntry(StructureCheckerResult result, StructureFixer fixer, boolean fixed) {
            this.result = result;
            this.fixer = fixer;
            this.fixed = fixed;
            // A successful fix with no fixer is taken as a manual change.
            if (fixer == null && fixed) {
                manualFix = true;
            }
        }

        /**
         * Returns a fixer that may successfully fixia an error, returns null if no fixer was
         * necessary.
         * 
         * @return a test fixer against the stored error.
         */
        public StructureFixer getFixer() {
            return fixer;
        }

        /**
         * Sets a new fixer to correct the stored error.
         * 
         * @param fixer
         *            a new fixer.
         */
        public void setFixer(StructureFixer fixer) {
            this.fixer = fixer;
            // A non-null fixer implies success; call setFixed afterwards to record a failure.
            if (fixer != null) {
                fixed = true;
            }
        }

        /**
         * True if the structureChecker error is successfully fixed.
         * 
         * @return is true if the error or errors is fixed.
         */
        public boolean isFixed() {
            return fixed;
        }

        /**
         * Sets if this mistake is fixed.
         * 
         * @param fixed
         *            is true if the error is fixed.
         */
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        /**
         * Returns the molecule that was checked first as a mistaken molecule.
         * 
         * @return the original mistaken molecule.
         */
        public Molecule getOriginalStructure() {
            return original;
        }

        /**
         * Sets the original structure for this log entry.
         * 
         * @param original
         *            the mistake containing molecule.
         */
        public void setOriginalStructure(Molecule original) {
            this.original = original;
        }

        /**
         * Gets the result that contains the leatest mistake information.
         * 
         * @return the checkerResult instance with the least mistake information.
         */
        public StructureCheckerResult getResult() {
            return result;
        }

        /**
         * Returns true is the mistake was fixed by a manual modification of the mistaken molecule.
         * 
         * @return true if the mistaken molecule was manually modified.
         */
        public boolean isManualFix() {
            // An unfixed entry never reports a manual fix, whatever the flag holds.
            return fixed && manualFix;
        }

        /**
         * Sets if the mitake is fixed manually.
         * 
         * @param manualFix
         *            true if the error was fixed manually.
         */
        public void setManualFix(boolean manualFix) {
            this.manualFix = manualFix;
        }

        /**
         * Returns true if the present mistake was fixed by a previous modification, while checking
         * a different mistake source.
         * 
         * @return true if the error was fixed by the application of a fixer for a different
         *         mistake.
         */
        public boolean isFixedByPreviousFixer() {
            // This uses the same gating on fixed as isManualFix.
            return fixed && fixedByPreviousFixer;
        }

        /**
         * Sets if the error is fixed by a previous fix.
         * 
         * @param fixedByPreviousFixer
         *            will be true if the error is fixed by a different fix.
         */
        public void setFixedByPreviousFixer(boolean fixedByPreviousFixer) {
            this.fixedByPreviousFixer = fixedByPreviousFixer;
        }

        /**
         * Returns the fixed molecule.
         * 
         * @return the molecule with the correction applied.
         */
        public Molecule getFixedMolecule() {
            // Entries made by the first-check overload never get a fixed molecule, so they fall
            // back to the molecule carried by the result.
            if (fixedMolecule == null) {
                return result.getMolecule();
            }
            return fixedMolecule;
        }

        /**
         * Sets the molecule with the corrections applied.
         * 
         * @param fixedMolecule
         *            the fixed molecule.
         */
        public void setFixedMolecule(Molecule fixedMolecule) {
            this.fixedMolecule = fixedMolecule;
        }
    }
}
