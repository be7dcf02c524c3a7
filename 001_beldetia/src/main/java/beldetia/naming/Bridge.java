package beldetia.naming;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the name-to-structure front end access to package internals: the registered converters
 * and the tokens attached to a failure.
 */
public class Bridge {

    private Bridge() {
    }

    /**
     * The registered converters in priority order.
     */
    public static ArrayList<NameConverter> getNameConverters(boolean onlyEnabled) {
        return new ArrayList<NameConverter>(NameConverters.get(onlyEnabled));
    }

    /**
     * Attaches the tokens of the name to the failure.
     */
    public static void setTokens(NameFormatException e, List<Token> tokens) {
        e.tokens = tokens;
    }
}
