/*
 * Holds one installation setting: its name, description, prompt text, optional list of allowed
 * values, default value, a password flag, a flag for whether the value is saved, and what the user
 * entered. Instances come either from a pipe-separated text resource, parsed line by line by
 * loadFrom into a map keyed by name, or from the create factories in code. copyTo moves every
 * field onto another instance whose name is unset or equal, so an object built with only a name
 * can be filled from a loaded one. hasUserInput, hasDefaultValue and useDefault decide which value
 * ends up in userInput.
 */
package beldetia.jchem.cartridge.install.params;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A configurable parameter of the installation.
 */
public class ConfigurationParameter {
    private static final Logger logger = Logger.getLogger(ConfigurationParameter.class.getName());

    private String name;
    private String promptMessage;
    private String description;
    private List<String> allowedValues;
    private String defaultValue;
    private boolean password;
    private boolean valueToBeSaved;
    private String userInput;

    public ConfigurationParameter() {
    }

    public ConfigurationParameter(String name) {
        this.name = name;
    }

    /**
     * The argument is cast without a check, so any other type fails with ClassCastException. A
     * target with a null name adopts this name, and a different name throws before anything is
     * copied. The allowedValues list is assigned by reference, so both instances share one list
     * afterwards.
     */
    public void copyTo(Object obj) {
        ConfigurationParameter other = (ConfigurationParameter) obj;
        if (other.name == null)
            other.name = name;
        else if (!other.name.equals(name)) {
            throw new IllegalArgumentException("Other has name: " + other.name
                    + " which is different from mine: " + name);
        }
        other.promptMessage = promptMessage;
        other.description = description;
        other.allowedValues = allowedValues;
        other.defaultValue = defaultValue;
        other.password = password;
        other.valueToBeSaved = valueToBeSaved;
        other.userInput = userInput;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(this + " copied");
        }
    }

    public String getName() {
        return name;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAllowedValues() {
        return allowedValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defValue) {
        this.defaultValue = defValue;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isValueToBeSaved() {
        return valueToBeSaved;
    }

    public String getUserInput() {
        return userInput;
    }


    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    private static Map<String, ConfigurationParameter> allConfigurationParameters = new HashMap<>();


    public static ConfigurationParameter getProperties(String name) {
        return allConfigurationParameters.get(name);
    }

    /**
     * Uses the platform default charset and leaves the stream open for the caller to close. Blank
     * and comment lines yield null and are skipped; a later line with an already seen name
     * replaces the earlier entry. A line with fewer than six fields makes the tokenizer throw
     * NoSuchElementException, which is turned into an IllegalArgumentException quoting that line,
     * so one bad line aborts the whole load.
     */
    public static Map<String, ConfigurationParameter> loadFrom(InputStream instream) throws IOException {
        Map<String, ConfigurationParameter> paramMap = new HashMap<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(instream));
        for (String line= br.readLine();line != null;line= br.readLine()) {
            try {
                ConfigurationParameter p = createConfigurationParameter(line);
                if(p != null)
                    paramMap.put(p.getName(), p);
            } catch (NoSuchElementException nsee) {
                nsee.printStackTrace();
                throw new IllegalArgumentException("Problem during processing '" + line + "'");
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + paramMap + "...");
        }
        return paramMap;
    }

    /**
     * The name is resolved under the fixed classpath prefix. If no such resource exists,
     * getResourceAsStream returns null and the reader constructor in loadFrom throws
     * NullPointerException. The finally block closes the stream even when parsing fails.
     */
    public static Map<String, ConfigurationParameter> loadFromResource(String resourceFileName) throws IOException {
        InputStream instream = ConfigurationParameter.class.getClassLoader().getResourceAsStream(
                "beldetia/jchem/cartridge/install/" +resourceFileName);
        try {
            return loadFrom(instream);
        } finally {
            instream.close();
        }
    }

    /**
     * Expects name|description|prompt|allowed values|default|saved flag; tokens after the sixth
     * are ignored. For example "db.user|User|Enter user|a, b|a|y" gives name "db.user", allowed
     * values [a, b], default "a" and valueToBeSaved true. StringTokenizer skips empty tokens, so
     * "||" does not count as an empty field; a field must hold at least a space to be read as
     * empty after trimming.
     */
    private static ConfigurationParameter createConfigurationParameter(String line) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Processing line: " +line + "...");
        }
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#"))
            return null;
        ConfigurationParameter p = new ConfigurationParameter();
        StringTokenizer st = new StringTokenizer(line, "|");
        p.name = st.nextToken().trim();
        p.description = st.nextToken().trim();
        p.promptMessage = st.nextToken().trim();
        p.allowedValues = extractAllowedValues(st.nextToken().trim());
        p.defaultValue = st.nextToken().trim();
        // Only an exact lowercase "y" marks the value for saving; "Y" or "yes" give false.
        p.valueToBeSaved = st.nextToken().trim().equals("y");
        // The password flag is not read from the line but inferred from the substring "password"
        // in the name, matched case-sensitively.
        p.password = p.name.indexOf("password") != -1;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + p + "...");
        }
        return p;
    }

    public static ConfigurationParameter create(String name, String description, String prompt, List<String> allowedValues, String defaultValue) {
        return create(name, false, description, prompt, allowedValues, defaultValue);
    }

    /**
     * valueToBeSaved stays false and userInput stays null on instances built here.
     */
    public static ConfigurationParameter create(String name, boolean password, String description, String prompt, List<String> allowedValues, String defaultValue) {
        ConfigurationParameter pp = new ConfigurationParameter();
        pp.name = name;
        pp.password = password;
        pp.description = description;
        pp.promptMessage = prompt;
        pp.allowedValues = allowedValues;
        pp.defaultValue = defaultValue;
        return pp;
    }

    /**
     * Every yes/no parameter gets the same fixed name, and the description doubles as the prompt.
     * The default is "y" when def is true, otherwise "n".
     */
    public static ConfigurationParameter createYesNo(String description, boolean def) {
        List<String> allowedValues = new ArrayList<>();
        allowedValues.add("y");
        allowedValues.add("n");
        return create("created.in.place", description, description, allowedValues, def ? "y": "n");
    }

    /**
     * A blank field gives null rather than an empty list. "y, n" gives [y, n]; "a,,b" gives [a, b]
     * because empty tokens between commas are skipped.
     */
    private static List<String> extractAllowedValues(String nextToken) {
        nextToken = nextToken.trim();
        if (nextToken.length() == 0)
            return null;
        List<String> l = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(nextToken, ",");
        while(st.hasMoreTokens()) {
            String v = st.nextToken().trim();
            l.add(v);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("value added: '" + v +"'");
            }
        }
        return l;
    }


    /**
     * If user typed in something different from "!" user input has the user-specified value.
     * Otherwise it returns <code>false</code>
     */
    public boolean hasUserInput() {
        String ui = getUserInput();
        // Null, whitespace-only and the exact text "!" all count as no input; " !" with spaces
        // does not equal "!" and so counts as input.
        if (ui != null && ui.trim().length() > 0 && !ui.equals("!"))
            return true;
        else
            return false;
    }

    /**
     * Returns <code>true</code> if this configuration parameter has a default value.
     */
    public boolean hasDefaultValue() {
        String v = getDefaultValue();
        return v != null && v.trim().length() > 0;
    }

    /**
     * Sets {@link #userInput} to {@link #defaultValue}
     */
    public void useDefault() {
        // If there is no default, userInput becomes null, and hasUserInput then returns false.
        userInput = defaultValue;
    }

    @Override
    public String toString() {
        return "ConfigurationParameter ["
                + "name=" +name
                + ", promptMessage=" +promptMessage
                + ", description=" +description
                + ", allowedValues=" +allowedValues
                + ", defaultValue=" +defaultValue
                + ", password=" +password
                + ", valueToBeSaved=" +valueToBeSaved
                + ", userInput=" +userInput
                + "]";
    }
}
