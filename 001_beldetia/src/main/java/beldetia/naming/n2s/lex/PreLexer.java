package beldetia.naming.n2s.lex;

/**
 * Prepares a name for lexing: unifies white space and removes spaces next to hyphens and inside
 * brackets.
 */
public class PreLexer {

    private PreLexer() {
    }

    public static String preParseName(String name) {
        String res = name.replaceAll("\\s+", " ").trim();
        res = res.replaceAll(" ?- ?", "-");
        res = res.replaceAll("([(\\[{]) ", "$1").replaceAll(" ([)\\]}])", "$1");
        return res;
    }
}
