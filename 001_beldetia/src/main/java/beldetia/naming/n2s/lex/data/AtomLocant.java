package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

/**
 * A locant naming an element, optionally at a numbered position: "N", "O", "N1", "2-S".
 */
public class AtomLocant extends Locant {

    public static final AtomLocant S = new AtomLocant(-1, 0, 'S');

    private final char symbol;
    /** Set while resolving an indexed locant whose position holds another element. */
    public boolean atomUnmatched;

    private AtomLocant(int index, int primes, char symbol) {
        this.value = index;
        this.primes = primes;
        this.symbol = symbol;
    }

    public static AtomLocant create(char symbol) {
        return new AtomLocant(-1, 0, symbol);
    }

    public static AtomLocant create(int index, char symbol) {
        return new AtomLocant(index, 0, symbol);
    }

    public static AtomLocant create(int index, int primes, char symbol) {
        return new AtomLocant(index, primes, symbol);
    }

    public char getSymbol() {
        return symbol;
    }

    public int getAtno() {
        return MolAtom.numOf(String.valueOf(symbol));
    }

    /**
     * The number of the position, or -1 if the locant names only the element.
     */
    public int getLocantIndex() {
        return value;
    }

    @Override
    public int getUnmatchedAtno() {
        return atomUnmatched ? getAtno() : -1;
    }

    @Override
    public boolean isGreekLetter() {
        return false;
    }

    @Override
    public String getBasicLocantString() {
        StringBuilder sb = new StringBuilder().append(symbol);
        for (int i = 0; i < primes; i++) {
            sb.append('\'');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return (value > 0 ? value + "-" : "") + getBasicLocantString();
    }
}
