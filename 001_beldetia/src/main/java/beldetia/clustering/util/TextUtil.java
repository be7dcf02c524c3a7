package beldetia.clustering.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Text helpers of the clustering tools.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * A list of arguments from which options are taken one by one; what is
     * left at the end is the list of the remaining (unknown or positional)
     * arguments.
     */
    public static class ProcessArguments {

        private final List<String> args = new ArrayList<String>();

        /**
         * Command line arguments.
         */
        public ProcessArguments(String[] args) {
            for (String a : args) {
                this.args.add(a);
            }
        }

        /**
         * The parts of a specification after its name, e.g.
         * "libmcs:a;b" with name "libmcs" and separator ':' gives the one
         * argument "a;b", plain "libmcs" none.
         *
         * @throws IllegalArgumentException if s does not start with the name
         */
        public ProcessArguments(String s, String name, char separator) {
            if (!s.startsWith(name)) {
                throw new IllegalArgumentException(s + " does not start with " + name);
            }
            String rest = s.substring(name.length());
            if (rest.length() > 0) {
                if (rest.charAt(0) != separator) {
                    throw new IllegalArgumentException("Invalid specification: " + s);
                }
                split(rest.substring(1), separator);
            }
        }

        /**
         * The parts of a text split at a separator, e.g. "a=1;b=2".
         */
        public ProcessArguments(String s, char separator) {
            split(s, separator);
        }

        private void split(String s, char separator) {
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == separator) {
                    String part = s.substring(start, i).trim();
                    if (part.length() > 0) {
                        args.add(part);
                    }
                    start = i + 1;
                }
            }
        }

        public boolean isEmpty() {
            return args.isEmpty();
        }

        /**
         * Removes and returns the first argument, null if there is none.
         */
        public String fetchFirst() {
            return args.isEmpty() ? null : args.remove(0);
        }

        /**
         * Removes a flag.
         *
         * @return whether it was given
         */
        public boolean fetchSingleArgument(String name) {
            return args.remove(name);
        }

        /**
         * Removes an option and its value.
         *
         * @return the value, "" if the option is last, null if it is not given
         */
        public String fetchSingleArgumentWithParam(String name) {
            int i = args.indexOf(name);
            if (i < 0) {
                return null;
            }
            args.remove(i);
            return (i < args.size()) ? args.remove(i) : "";
        }

        /**
         * Removes a "key=value" argument.
         *
         * @return the value, null if there is no such argument
         */
        public String fetchValue(String key) {
            for (Iterator<String> it = args.iterator(); it.hasNext();) {
                String a = it.next();
                if (a.startsWith(key + "=")) {
                    it.remove();
                    return a.substring(key.length() + 1).trim();
                }
            }
            return null;
        }

        /**
         * Removes a "key=integer" argument.
         *
         * @throws NumberFormatException if the value is not an integer
         */
        public Integer fetchIntegerValue(String key) {
            String v = fetchValue(key);
            return (v == null) ? null : Integer.valueOf(v);
        }

        /**
         * Removes a "key=true|false" argument.
         *
         * @throws IllegalArgumentException if the value is neither
         */
        public Boolean fetchBooleanValue(String key) {
            String v = fetchValue(key);
            if (v == null) {
                return null;
            }
            if (v.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (v.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("Invalid boolean value of " + key + ": " + v);
        }

        /**
         * Removes a "key=CONSTANT" argument (case is ignored).
         *
         * @throws IllegalArgumentException if the value is no constant of the enum
         */
        public <E extends Enum<E>> E fetchEnumValue(String key, Class<E> type) {
            String v = fetchValue(key);
            return (v == null) ? null : Enum.valueOf(type, v.toUpperCase());
        }
    }
}
