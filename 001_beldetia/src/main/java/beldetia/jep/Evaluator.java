package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Compiles Chemical Terms expressions. The built-in functions (created by name, so that each
 * is loaded only when an expression uses it) are
 * <code>match(query[, target])</code> (true if the query matches the molecule),
 * <code>matchCount(query)</code> (the number of matches),
 * <code>disjointMatchCount(query)</code> (the number of disjoint copies of the query) and
 * <code>fix(config)</code> (the molecule after the fixers of a structure checker
 * configuration). A configuration file adds functions:
 * <pre>
 * &lt;Evaluator&gt;
 *     &lt;Function ID="name" Class="a.ChemFunction.subclass"/&gt;
 * &lt;/Evaluator&gt;
 * </pre>
 * Query file names in expressions are taken relative to the directory of the configuration.
 */
public class Evaluator {

    /**
     * The built-in functions: name, class and, for match functions, the function type.
     */
    private static final String[][] BUILT_IN = {
        {"match", "beldetia.jep.function.Match", "0"},
        {"matchCount", "beldetia.jep.function.Match", "1"},
        {"disjointMatchCount", "beldetia.jep.function.Match", "2"},
        {"fix", "beldetia.jep.function.Fix", null}
    };

    private final Map<String, Class<? extends ChemFunction>> functions =
            new HashMap<String, Class<? extends ChemFunction>>();
    private final Standardizer standardizer;
    private String dir = null;

    /**
     * Creates an evaluator with the built-in functions.
     */
    public Evaluator() {
        this.standardizer = null;
    }

    /**
     * Creates an evaluator with the built-in functions and those of a configuration file.
     *
     * @param config       the path of the configuration file, or null
     * @param standardizer the standardizer applied to the queries of match functions, or null
     * @throws ParseException if the configuration cannot be read
     */
    public Evaluator(String config, Standardizer standardizer) throws ParseException {
        this.standardizer = standardizer;
        if (config != null && config.length() > 0) {
            readConfig(new File(config));
        }
    }

    @SuppressWarnings("unchecked")
    private void readConfig(File file) throws ParseException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(file);
            NodeList nl = doc.getDocumentElement().getElementsByTagName("Function");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                Class<?> c = Class.forName(e.getAttribute("Class"));
                if (!ChemFunction.class.isAssignableFrom(c)) {
                    throw new ParseException(c.getName() + " is not a Chemical Terms function.");
                }
                functions.put(e.getAttribute("ID"), (Class<? extends ChemFunction>) c);
            }
            File parent = file.getAbsoluteFile().getParentFile();
            dir = parent == null ? null : parent.getPath();
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException("Cannot read Chemical Terms configuration " + file + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Creates the function object of a name, or null for an unknown name.
     */
    ChemFunction createFunction(String name) throws ParseException {
        ChemFunction f = null;
        if (functions.containsKey(name)) {
            f = newFunction(name, functions.get(name), null);
        } else {
            for (String[] b : BUILT_IN) {
                if (b[0].equals(name)) {
                    try {
                        f = newFunction(name, Class.forName(b[1]).asSubclass(ChemFunction.class), b[2]);
                    } catch (ClassNotFoundException | LinkageError e) {
                        throw new ParseException("Function " + name + " is not available: " + e, e);
                    }
                }
            }
            if (f == null) {
                return null;
            }
        }
        if (f instanceof MatchFunction) {
            ((MatchFunction) f).setStandardizer(standardizer);
            ((MatchFunction) f).setDir(dir);
        }
        return f;
    }

    private static ChemFunction newFunction(String name, Class<? extends ChemFunction> c, String type)
            throws ParseException {
        try {
            if (type != null) {
                return c.getConstructor(int.class, SearchAttributes.class)
                        .newInstance(Integer.parseInt(type), null);
            }
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ParseException("Cannot create function " + name + ": " + e, e);
        }
    }

    /**
     * Compiles an expression.
     *
     * @param expression   the expression
     * @param contextClass the class of the contexts it will be evaluated in
     * @return the compiled expression
     * @throws ParseException for a syntax error or an unknown function
     */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        if (contextClass != null && !ChemContext.class.isAssignableFrom(contextClass)) {
            throw new ParseException(contextClass.getName() + " is not an evaluation context.");
        }
        Parser p = new Parser(expression, new Parser.FunctionTable() {
            @Override
            public ChemFunction create(String name) throws ParseException {
                return createFunction(name);
            }
        });
        return new ChemJEP(expression, p.parse());
    }
}
