package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;

public class OcrCorrector {

    /**
     * Each pair lists a text to find followed by its replacement.
     */
    private static final AutomatonRewriter stage1 = new AutomatonRewriter(
        "lH-",    "1H-",
        "l H",    "1H",
        "lS",     "1S",
        "lR",     "1R",
        "(l-",    "(1-",
        "(l,",    "(1,",
        "(l ,",   "(1,",
        "(l -",   "(1-",
        "( l -",  "(1-",
        "(-l",    "(1-",
        "-l-",    "-1-",
        "-l -",   "-1-",
        "-l ,",   "-1,",
        "- l -",  "-1-",
        "-l,",    "-1,",
        "-l(",    "-1(",
        ",l-",    ",1-",
        ",l ",    ",1",
        "I H",    "1H",
        "IH-",    "1H-",
        "(I ",    "(1 ",
        "lE",     "1E",
        "lZ",     "1Z",
        "yI",     "yl",   // case of "ethyl"
        "y I)",   "yl)",  // case of "ethyl"
        "y l",    "yl",  // case of "ethyl"
        "y\\",    "yl",  // case of "ethyl"
        "y1",     "yl",  // case of "ethyl"
        "fIuor",  "fluor",
        "- -",       "-",
       "-- ",       "-");

    public static String correctOCRerrors(String name) {
        name = stage1.rewriteOverlapping(name);
        // A leading "l-" or "l -" matches none of the stage 1 pairs, so it is rewritten here: "l
        // -methyl" has its first hyphen at index 2, giving "1-methyl".
        if (name.startsWith("l-") || name.startsWith("l -")){
            name = "1-" + name.substring(name.indexOf('-') + 1);
        }

        return name;
    }

    private static final AutomatonRewriter stage2 = new AutomatonRewriter(
        "-y)",     "-yl",
        "-y]",     "-yl",
        "ethy)",   "ethyl",
        "ethy]",   "ethyl",
        "rn",      "m",
        "hn",      "im",
        " 1 ",     "1",
    "d1Hydro",     "dihydro");

    public static String correctOCRerrorsStage2(String name) {
        return stage2.rewrite(name);
    }

    private static final AutomatonRewriter stage3 = new AutomatonRewriter(
        "- ",      "",
        "-S-",     "-5-",
        "-s-",     "-5-");

    public static String correctOCRerrorsStage3(String name) {
        name = stage3.rewrite(name);
        // drop a leading digit when the name starts with two digits
        if (name.length() >= 2) {
            char c1 = name.charAt(0);
            char c2 = name.charAt(1);
            // Only the digits 1 to 9 count, so a name starting "10" is kept, while "12-dimethyl"
            // becomes "2-dimethyl".
            if (c1 >= '1' && c1 <= '9' && c2 >= '1' && c2 <= '9') {
                name = name.substring(1);
            }
        }
        return name;
    }
}
