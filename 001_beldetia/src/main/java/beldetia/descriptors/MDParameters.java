package beldetia.descriptors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters of a molecular descriptor, written as the attributes of one XML element, e.g.
 * <code>&lt;ChemicalFingerprintParameters Length="1024" BondCount="7" BitCount="3"/&gt;</code>.
 */
public abstract class MDParameters {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Sets the defaults, then the values of a parameter text (null for none).
     *
     * @throws IllegalArgumentException if the text holds no parameter element
     */
    protected MDParameters(String config) {
        setDefaults();
        if (config != null && config.trim().length() > 0) {
            parse(config);
        }
    }

    /**
     * Sets the default values.
     */
    protected abstract void setDefaults();

    /**
     * Reads the attributes of a parameter text over the current values.
     */
    public void parse(String config) {
        String s = config.trim();
        if (!s.startsWith("<")) {
            throw new IllegalArgumentException("Invalid descriptor parameters: " + config);
        }
        int end = s.indexOf('>');
        Matcher m = ATTRIBUTE.matcher(end < 0 ? s : s.substring(0, end));
        while (m.find()) {
            values.put(m.group(1), m.group(2));
        }
    }

    protected void set(String name, Object value) {
        values.put(name, String.valueOf(value));
    }

    protected String get(String name) {
        return values.get(name);
    }

    protected int getInt(String name) {
        try {
            return Integer.parseInt(values.get(name).trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid descriptor parameter " + name + ": " + values.get(name));
        }
    }

    protected double getDouble(String name) {
        try {
            return Double.parseDouble(values.get(name).trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid descriptor parameter " + name + ": " + values.get(name));
        }
    }

    /**
     * Returns the parameter text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(getClass().getSimpleName());
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        }
        return sb.append("/>").toString();
    }
}
