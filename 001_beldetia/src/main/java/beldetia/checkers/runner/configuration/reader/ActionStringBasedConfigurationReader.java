package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a checker configuration from an action string: checker actions separated by "..", each
 * a checker token with optional settings after colons and an optional fixer token after "->",
 * e.g. "isotope->converttoelementalform..ratom:linker=true..aromaticity:basic". A setting without
 * "=" means true; everything after "substructure:" is the SMARTS of the substructure checker.
 * A checker gets its named fixer, else the default fixer of its error type, and is then set to
 * {@link FixMode#FIX}.
 */
public class ActionStringBasedConfigurationReader implements ConfigurationReader {

    /**
     * Separates checker actions.
     */
    public static final String ACTION_SEPARATOR = "..";
    /**
     * Separates a checker from its fixer.
     */
    public static final String FIXER_SEPARATOR = "->";
    /**
     * Key of the SMARTS setting of the substructure checker.
     */
    public static final String SUBSTRUCTURE_TOKEN = "substructure";

    private static final CheckerFixerRegistry REGISTRY = new CheckerFixerRegistry(new DefaultConfigurationReader());

    private final String actionString;
    private List<StructureChecker> checkerList = null;

    public ActionStringBasedConfigurationReader(String actionString) {
        this.actionString = actionString;
    }

    @Override
    public List<StructureChecker> getCheckerList() {
        if (checkerList == null) {
            checkerList = new ArrayList<StructureChecker>();
            for (String action : actionString.split("\\.\\.")) {
                action = action.trim();
                if (!action.isEmpty()) {
                    checkerList.add(parseAction(action));
                }
            }
        }
        return checkerList;
    }

    private static StructureChecker parseAction(String action) {
        String fixerToken = null;
        int arrow = action.lastIndexOf(FIXER_SEPARATOR);
        if (arrow >= 0) {
            fixerToken = action.substring(arrow + FIXER_SEPARATOR.length()).trim();
            action = action.substring(0, arrow).trim();
        }
        String token = action;
        Map<String, String> params = new LinkedHashMap<String, String>();
        int colon = action.indexOf(':');
        if (colon >= 0) {
            token = action.substring(0, colon);
            String rest = action.substring(colon + 1);
            if (SUBSTRUCTURE_TOKEN.equalsIgnoreCase(token)) {
                params.put(SUBSTRUCTURE_TOKEN, rest);
            } else {
                for (String param : rest.split(":")) {
                    int eq = param.indexOf('=');
                    if (eq >= 0) {
                        params.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
                    } else if (!param.trim().isEmpty()) {
                        params.put(param.trim(), "true");
                    }
                }
            }
        }
        Class<? extends StructureChecker> cls = REGISTRY.getCheckerClass(token.trim());
        if (cls == null) {
            throw new IllegalArgumentException("Unknown checker action: " + token);
        }
        StructureChecker checker = StructureCheckerFactory.createChecker(cls, params);
        String fixerClassName = null;
        if (fixerToken != null) {
            Class<? extends StructureFixer> fixerClass = REGISTRY.getFixerClass(fixerToken);
            if (fixerClass == null) {
                throw new IllegalArgumentException("Unknown fixer action: " + fixerToken);
            }
            fixerClassName = fixerClass.getName();
        } else {
            List<StructureFixer> fixers = REGISTRY.getFixer(checker.getErrorType());
            if (!fixers.isEmpty()) {
                fixerClassName = fixers.get(0).getClass().getName();
            }
        }
        if (fixerClassName != null) {
            checker.getDescriptor().setFixerClassName(fixerClassName);
            checker.getDescriptor().setFixMode(FixMode.FIX);
        }
        return checker;
    }
}
