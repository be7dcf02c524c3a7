package beldetia.naming.n2s.lex.data;

/**
 * A ring size or bridge number of a von Baeyer descriptor, e.g. the parts of [2.2.1], with the
 * superscript atom numbers of a secondary bridge ("3^(1,5)").
 */
public class RingNumber extends Locant {

    private final int first;
    private final int second;

    public RingNumber(int num) {
        this(num, -1, -1);
    }

    public RingNumber(int num, int first) {
        this(num, first, -1);
    }

    public RingNumber(int num, int first, int second) {
        this.value = num;
        this.first = first;
        this.second = second;
    }

    /**
     * The first superscript atom number, -1 if none.
     */
    public int getFirst() {
        return first;
    }

    /**
     * The second superscript atom number, -1 if none.
     */
    public int getSecond() {
        return second;
    }

    @Override
    public String toString() {
        if (first == -1) {
            return Integer.toString(value);
        }
        return value + "^(" + first + (second == -1 ? "" : "," + second) + ")";
    }
}
