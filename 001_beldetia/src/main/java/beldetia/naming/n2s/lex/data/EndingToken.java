package beldetia.naming.n2s.lex.data;

/**
 * An ending of a name that is no structure of its own, e.g. "ium", "ide", " acid".
 */
public class EndingToken extends Token {

    public EndingToken(String name) {
        super(name);
    }

    @Override
    public int getType() {
        return 4;
    }
}
