package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A piece of a name as the old name parser reads it: a word, a number or a punctuation mark.
 */
public class Token {

    /** Kinds of tokens. */
    public static final int WORD = 0;
    public static final int NUMBER = 1;
    public static final int PUNCTUATION = 2;

    private final String text;
    private final int type;

    public Token(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return text;
    }
}
