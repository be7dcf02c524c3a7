package beldetia.naming.n2s.lex.data;

/**
 * A separator character between parts of a name: space, hyphen, comma, slash or a token
 * boundary.
 */
public class Separator extends Token {

    public static final Separator comma = new Separator(',');

    private final char character;

    public Separator(char c) {
        super(String.valueOf(c));
        this.character = c;
    }

    public char getCharacter() {
        return character;
    }

    @Override
    public int getType() {
        return 1;
    }
}
