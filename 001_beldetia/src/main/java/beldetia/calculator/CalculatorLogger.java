/*
 * Records warnings, errors and timings for calculations by attaching them as properties to a copy
 * of the molecule and writing that copy through a MolExporter. Output goes to standard error, a
 * caller's stream or a file; with a file name the exporter is created lazily on the first write.
 * Each message carries a Level, and the configured level filters what is written. close should be
 * called after logging so buffered output reaches the stream.
 */
package beldetia.calculator;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CalculatorLogger {

    /**
     * A message is written only when its level value is not greater than the configured one. With
     * the default ERROR (10), ERROR (10) and TIME (-2) pass but WARNING (20) is dropped; with OFF
     * (0) only TIME passes.
     */
    public static enum Level {
        WARNING(20),
        ERROR(10),
        TIME(-2),
        OFF(0);

        int level;

        Level(int level) {
            this.level = level;
        }

        int getLevel() {
            return level;
        }
    }

    private static final NumberFormat format = new DecimalFormat("0.0");
    private static final String cmdParameterKey = "Command";

    private MolExporter exporter;
    private String cmdParameters;
    private double timeLimit = 0.0;
    private String outFile;
    private String formatWithOpts;
    private Level level = Level.ERROR;
    /**
     * Appended to any format string ending in "smiles", in the file and stream constructors alike.
     */
    private static final String SMILEFIELDS =
            ":-T_MOLCOUNT:TIME:WARNING:ERROR";
    private boolean logTime = false;

    public CalculatorLogger() {
        this(System.err, "sdf:-a");
    }

    public CalculatorLogger(String formatWithOpts) {
        this(System.err, formatWithOpts);
    }

    /**
     * No file is opened here; getExporter opens it on the first write.
     */
    public CalculatorLogger(String logFile, String formatWithOpts) {
        outFile = logFile;
        if (formatWithOpts.endsWith("smiles"))
            formatWithOpts += SMILEFIELDS;
        this.formatWithOpts = formatWithOpts;
    }

    /**
     * The exporter is built at once; if that fails it stays null and later writes fall back to the
     * lazy path.
     */
    public CalculatorLogger(OutputStream out, String formatWithOpts) {
        if (formatWithOpts.endsWith("smiles"))
            formatWithOpts += SMILEFIELDS;
        exporter = getExporter(out, formatWithOpts);
    }

    /**
     * Matches an enum name ignoring case; an unknown name leaves the current level unchanged.
     */
    public void setLogLevel(String level) {
        for (Level l : Level.values())
            if (level.equalsIgnoreCase(l.toString())) {
                this.level = l;
                return;
            }
    }

    public void setLogLevel(Level level) {
        this.level = level;
    }

    /**
     * Joined with single spaces and attached as the Command property to each logged molecule.
     */
    public void setCommandLineParameters(String params[]) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            builder.append(params[i]);
            if (i < params.length - 1)
                builder.append(" ");
        }
        cmdParameters = builder.toString();
    }

    /**
     * Rewrites the caller's array in place, prefixing each entry with the command, then logs at
     * WARNING level.
     */
    public void log(Molecule mol, String command, String... logData) {
        for (int i = 0; i < logData.length; i++)
            logData[i] = command + " : " + logData[i];

        log(mol, Level.WARNING, command, logData);
    }

    /**
     * PluginException and CalculatorException produce only their message as a warning; any other
     * throwable logs its full stack trace at ERROR level, without the command prefix.
     */
    public void log(Molecule mol, String command, Throwable ex) {
        if (ex instanceof PluginException ||
                ex instanceof CalculatorException)
            log(mol, command, new String[] {ex.getMessage()});
        else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            log(mol, Level.ERROR, command, sw.toString());
        }
    }

    /**
     * Written only when time logging is on, the limit is non-negative and the time reaches the
     * limit; 12.34 is written as "12.3".
     */
    public void log(Molecule mol, String command, double time) {
        if (time >= timeLimit && timeLimit >= 0 && logTime)
            log(mol, Level.TIME, command, format.format(time));
    }

    protected void log(Molecule mol, Level level, String command,
            String... logData) {
        // Properties are set on a copy so the caller's molecule is not modified; the copy is made
        // even when the level later filters the message out.
        mol = mol.cloneMoleculeWithDocument();

        if (level.getLevel() > this.level.getLevel()) {
            return;
        }

        if (cmdParameters != null)
            mol.setProperty(cmdParameterKey, cmdParameters);

        // The first entry uses the bare level name and later ones append their index, giving
        // WARNING, WARNING1, WARNING2.
        for (int i = 0; i < logData.length; i++)
            mol.setProperty(getPropertyName(level, i), logData[i]);

        MolExporter exp = getExporter();
        // When no exporter can be made the message is silently dropped.
        if (exp == null)
            return;
        try {
            exp.write(mol);
            exp.flush();
        } catch (MolExportException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public void close() {
        if (exporter != null)
            try {
                // Without a file name only a flush happens, so standard error or the caller's
                // stream stays open; a file stream is closed.
                exporter.close(outFile == null ? MolExporter.C_FLUSH : MolExporter.C_CLOSE_STREAM);
            } catch (MolExportException e) {
                System.err.println(e.getMessage());
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
    }

    protected String getPropertyName(Level level, int index) {
        return index > 0 ? level.toString() + index : level.toString();
    }

    /**
     * Setting a limit also turns time logging on.
     */
    public void setTimeLimit(double limit) {
        setTimeLogging(true);
        timeLimit = limit;
    }

    public void setTimeLogging(boolean on) {
        logTime = on;
    }

    /**
     * Creates the exporter on first use; FileOutputStream overwrites an existing file. When
     * creation fails the stream is closed and the field stays null, so the next call tries again.
     */
    private MolExporter getExporter() {
        if (exporter == null) {
            try {
                if (outFile == null)
                    exporter = getExporter(System.err, formatWithOpts);
                else {
                    FileOutputStream fos = new FileOutputStream(outFile);
                    exporter = getExporter(fos, formatWithOpts);
                    if (exporter == null)
                        fos.close();
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }

        return exporter;
    }

    /**
     * Any construction failure is printed to standard error and yields null instead of an
     * exception.
     */
    private static MolExporter getExporter(OutputStream out,
            String formatWithOpts) {
        MolExporter exporter;
        try {
            exporter = new MolExporter(out, formatWithOpts);
            return exporter;
        } catch (MolExportException e) {
            System.err.println(e.getMessage());
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

}
