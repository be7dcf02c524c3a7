package beldetia.naming.n2s.lex.data;

/**
 * A separator character between parts of a name: space, hyphen, comma, slash or a token
 * boundary.
 */
public class Separator extends Token {

    public static final Separator comma = new Separator(',');

    public Separator(char c) {
        super(String.valueOf(c));
    }

    @Override
    public int getType() {
        return 1;
    }
}
