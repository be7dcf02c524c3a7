package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line query: looks up options in the arguments of a command line program.
 */
public class CLQ {

    /**
     * An option found on the command line.
     */
    public static class Parameter {
        private final String name;
        private final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The option as it was given, such as "-S" or "--standardize". */
        public String getName() {
            return name;
        }

        /**
         * The value given with the option, or null if there is none.
         */
        public String getString() {
            return value;
        }
    }

    private final List<String> args = new ArrayList<String>();
    private final String programName;

    /**
     * @param args the command line arguments
     * @param programName the program's name for error messages, or null
     */
    public CLQ(String[] args, String programName) {
        for (String a : args) {
            this.args.add(a);
        }
        this.programName = programName;
    }

    /**
     * Finds an option by its short or long name. The value of an option of length 2 follows as
     * the next argument ("-S value", "--standardize value") or after '=' ("--standardize=value").
     *
     * @param shortName the short name such as "-S", or null
     * @param longName the long name such as "--standardize", or null
     * @param description what the option is, for error messages
     * @param length 1 for a flag, 2 for an option with a value
     * @param mandatory true if the option must be given
     * @param multiple true if the option may be given more than once; the first occurrence is
     *        returned in either case
     * @return the option, or null if it is not given
     * @throws IllegalArgumentException if a mandatory option is missing
     */
    public Parameter lookup(String shortName, String longName, String description, int length,
            boolean mandatory, boolean multiple) {
        Parameter found = null;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            String name = null;
            String value = null;
            if (a.equals(shortName) || a.equals(longName)) {
                name = a;
                if (length > 1 && i + 1 < args.size()) {
                    value = args.get(i + 1);
                }
            } else if (length > 1 && longName != null && a.startsWith(longName + "=")) {
                name = longName;
                value = a.substring(longName.length() + 1);
            }
            if (name != null && found == null) {
                found = new Parameter(name, value);
            }
        }
        if (found == null && mandatory) {
            throw new IllegalArgumentException(prefix() + "missing option "
                    + (longName != null ? longName : shortName)
                    + (description != null && description.length() > 0 ? " (" + description + ")" : ""));
        }
        return found;
    }

    private String prefix() {
        return programName == null ? "" : programName + ": ";
    }
}
