package beldetia.checkers;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line options of {@link StructureCheck}, filled by JCommander.
 */
public class StructureCheckOptions {

    /**
     * Operation mode.
     */
    public enum Mode {
        Check, Fix
    }

    /**
     * Where accepted and discarded molecules are written.
     */
    public enum OutputType {
        Single, Separated, Accepted, Discarded
    }

    /**
     * Converts a mode name, case ignored.
     */
    public static class ModeConverter implements IStringConverter<Mode> {
        @Override
        public Mode convert(String value) {
            return find(Mode.values(), value);
        }
    }

    /**
     * Converts an output type name, case ignored.
     */
    public static class OutputTypeConverter implements IStringConverter<OutputType> {
        @Override
        public OutputType convert(String value) {
            return find(OutputType.values(), value);
        }
    }

    private static <E extends Enum<E>> E find(E[] values, String name) {
        for (E e : values) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        throw new ParameterException("Invalid value: " + name);
    }

    @Parameter(description = "input files or molecule strings")
    public List<String> files = new ArrayList<String>();

    @Parameter(names = {"-h", "--help"}, help = true, description = "this help page")
    public boolean help = false;

    @Parameter(names = {"-hc", "--help-checker-action"}, description = "help page of valid checker actions")
    public boolean helpCheckerAction = false;

    @Parameter(names = {"-hf", "--help-fixer-action"}, description = "help page of valid fixer actions")
    public boolean helpFixerAction = false;

    @Parameter(names = {"-m", "--mode"}, converter = ModeConverter.class, description = "mode of the operation")
    public Mode mode = Mode.Check;

    @Parameter(names = "-x", description = "fix mode (deprecated)")
    public boolean fix = false;

    @Parameter(names = {"-c", "--config"}, description = "configuration file or action string")
    public String config = null;

    @Parameter(names = {"-t", "--output-type"}, converter = OutputTypeConverter.class, description = "output type")
    public OutputType type = OutputType.Single;

    @Parameter(names = {"-o", "--output"}, description = "output file")
    public String outputPath = null;

    @Parameter(names = {"-d", "--discarded"}, description = "file of the discarded molecules")
    public String discardedPath = null;

    @Parameter(names = {"-f", "--format"}, description = "output file format")
    public String format = "smiles";

    @Parameter(names = {"-rf", "--report-file"}, description = "report file")
    public String reportPath = null;

    @Parameter(names = {"-rp", "--report-property"}, description = "write report to a property of the output")
    public boolean reportProperty = false;

    @Parameter(names = {"-rt", "--report-pattern"}, description = "pattern of the report")
    public String reportPattern = null;

    @Parameter(names = {"-re", "--report-format"}, description = "format of the molecules in the report")
    public String reportFormat = null;

    @Parameter(names = {"-l", "--log"}, description = "log file of software errors")
    public String logPath = null;

    @Parameter(names = {"-ocr", "--discard-scan-errors"}, description = "discard incorrectly scanned molecules")
    public boolean ocr = false;

    @Parameter(names = "--ignore-errors", description = "go on after unreadable molecules")
    public boolean ignoreErrors = false;

    @Parameter(names = "--no-report", description = "write no report")
    public boolean noReport = false;
}
