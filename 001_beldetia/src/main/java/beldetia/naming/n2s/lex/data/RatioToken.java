package beldetia.naming.n2s.lex.data;

/**
 * The ratio of the components of a mixture, e.g. (1:1); -1 stands for an unknown amount.
 */
public class RatioToken extends Token {

    private final int first;
    private final int second;

    public RatioToken(int first, int second) {
        super("(" + first + ":" + (second < 0 ? "?" : Integer.toString(second)) + ")");
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public String getValue() {
        return first + ":" + second;
    }

    @Override
    public int getType() {
        return 6;
    }
}
