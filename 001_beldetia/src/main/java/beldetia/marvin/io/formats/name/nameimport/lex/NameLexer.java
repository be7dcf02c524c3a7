package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NameFormatException;

import java.util.ArrayList;

/**
 * Plain stand-in for the lexer of the old name parser: splits a name into runs of letters, runs
 * of digits and single other characters; concatenated, the tokens give the name again.
 */
public class NameLexer {

    private NameLexer() {
    }

    /**
     * @throws NameFormatException if the name is empty
     */
    public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
        ArrayList<Token> res = new ArrayList<Token>();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            int j = i + 1;
            int type = Token.PUNCTUATION;
            if (Character.isLetter(c)) {
                type = Token.WORD;
                while (j < name.length() && Character.isLetter(name.charAt(j))) {
                    j++;
                }
            } else if (Character.isDigit(c)) {
                type = Token.NUMBER;
                while (j < name.length() && Character.isDigit(name.charAt(j))) {
                    j++;
                }
            }
            res.add(new Token(name.substring(i, j), type));
            i = j;
        }
        if (res.isEmpty()) {
            throw new NameFormatException("Empty name");
        }
        return res;
    }
}
