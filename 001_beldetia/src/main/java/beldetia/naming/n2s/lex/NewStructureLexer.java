package beldetia.naming.n2s.lex;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.data.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Plain stand-in for the lexicon of name parts (its word list is data that no served package
 * holds): a run of letters is read as one word token; the parser hands the words on (see
 * {@link beldetia.naming.n2s.parse.RevolutionParser}).
 */
public class NewStructureLexer {

    private NewStructureLexer() {
    }

    /**
     * Reads the word at the start of the text into a token.
     *
     * @return the number of characters read, 0 if the text starts with no letter
     */
    public static int addStructures(Reader r, List<Token> res) throws NamePrefixException {
        StringBuilder word = new StringBuilder();
        try {
            int c;
            while ((c = r.read()) != -1 && (Character.isLetter(c) || c == '\'' && word.length() > 0)) {
                word.append((char) c);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (word.length() > 0) {
            res.add(new Token(word.toString()));
        }
        return word.length();
    }
}
