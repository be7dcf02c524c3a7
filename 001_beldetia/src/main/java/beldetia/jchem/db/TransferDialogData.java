package beldetia.jchem.db;

import java.util.Properties;
import java.util.Vector;

/**
 * The choices of the table transfer dialog (import, export, delete,
 * recalculate, table options; see the mode constants of {@link TableInfo}),
 * kept in the settings between uses under "gui.transfer.&lt;mode&gt;.".
 */
public class TransferDialogData {

    /** The dialog mode, one of {@link TableInfo#IMPORT} ... {@link TableInfo#OPTIONS}. */
    public int mode;

    /** The structure tables offered. */
    public Vector tables = new Vector();

    /** The table chosen. */
    public String selectedTable = "";

    /** The file imported from or exported to. */
    public String fileName = "";

    /** The export format name, e.g. "sdf". */
    public String format = "sdf";

    /** Delete mode: drop the table instead of deleting rows. */
    public boolean isDrop = false;

    /** Delete and export mode: the condition of the rows, without WHERE. */
    public String deleteWhereString = "";

    /** Import mode: halt at the first error. */
    public boolean haltOnError = false;

    public TransferDialogData(int mode) {
        this.mode = mode;
    }

    private static String prefix(int mode) {
        return "gui.transfer." + mode + ".";
    }

    /**
     * Restores the choices made last time in a mode.
     *
     * @param settings the settings
     * @param mode the dialog mode
     */
    public static TransferDialogData getFromSettings(Properties settings, int mode) {
        TransferDialogData tdd = new TransferDialogData(mode);
        String p = prefix(mode);
        tdd.selectedTable = settings.getProperty(p + "table", tdd.selectedTable);
        tdd.fileName = settings.getProperty(p + "file", tdd.fileName);
        tdd.format = settings.getProperty(p + "format", tdd.format);
        tdd.isDrop = Boolean.valueOf(settings.getProperty(p + "drop", "false")).booleanValue();
        tdd.deleteWhereString = settings.getProperty(p + "where", tdd.deleteWhereString);
        tdd.haltOnError = Boolean.valueOf(settings.getProperty(p + "haltOnError", "false"))
                .booleanValue();
        return tdd;
    }

    /**
     * Stores the choices in the settings.
     *
     * @param settings the settings
     */
    public void save(Properties settings) {
        String p = prefix(mode);
        settings.setProperty(p + "table", selectedTable == null ? "" : selectedTable);
        settings.setProperty(p + "file", fileName == null ? "" : fileName);
        settings.setProperty(p + "format", format == null ? "" : format);
        settings.setProperty(p + "drop", String.valueOf(isDrop));
        settings.setProperty(p + "where", deleteWhereString == null ? "" : deleteWhereString);
        settings.setProperty(p + "haltOnError", String.valueOf(haltOnError));
    }
}
