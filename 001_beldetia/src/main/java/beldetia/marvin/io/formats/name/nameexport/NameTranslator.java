package beldetia.marvin.io.formats.name.nameexport;

/**
 * Writes a generated name in the output form: with Greek letters (unicode option) or their
 * ASCII names.
 */
class NameTranslator {

    private static final String[][] GREEK = {{"\u03b1", "alpha"}, {"\u03b2", "beta"}, {"\u03b3", "gamma"},
        {"\u03c9", "omega"}, {"\u03bb", "lambda"}};

    private NameTranslator() {
    }

    static String translate(String name) {
        for (String[] g : GREEK) {
            name = Options.unicode ? name.replace(g[1], g[0]) : name.replace(g[0], g[1]);
        }
        return name;
    }
}
