package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Tidies the tokens of a lexed name and tells whether they can make a name.
 */
public class PostLexer {

    private PostLexer() {
    }

    /**
     * Removes separators at the ends of the token list.
     */
    public static ArrayList<Token> fix(ArrayList<Token> tokens) {
        while (!tokens.isEmpty() && tokens.get(tokens.size() - 1) instanceof Separator) {
            tokens.remove(tokens.size() - 1);
        }
        while (!tokens.isEmpty() && tokens.get(0) instanceof Separator) {
            tokens.remove(0);
        }
        return tokens;
    }

    /**
     * A name needs a word; outside data mining it may not end with a locant.
     */
    public static boolean canBeValidName(ArrayList<Token> tokens, boolean dataMining) {
        boolean word = false;
        for (Token t : tokens) {
            word |= !(t instanceof Separator) && !(t instanceof LocantList);
        }
        if (!word) {
            return false;
        }
        return dataMining || !(tokens.get(tokens.size() - 1) instanceof LocantList);
    }
}
