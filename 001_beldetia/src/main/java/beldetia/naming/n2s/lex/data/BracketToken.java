package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;

/**
 * A bracketed part of a name with the tokens inside it.
 */
public class BracketToken extends Token {

    private final char open;
    private final char close;
    private final ArrayList<Token> inside;
    private final boolean closed;

    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed) {
        super(String.valueOf(open) + close);
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
    }

    public ArrayList<Token> getInside() {
        return inside;
    }

    public char getOpen() {
        return open;
    }

    public char getClose() {
        return close;
    }

    /**
     * False if the closing bracket was missing (data mining).
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public int getType() {
        return 3;
    }
}
