package beldetia.naming.n2s.lex.data;

/**
 * A locant of a bond, given by its lower-numbered atom (as in "1-ene" or a locant before a
 * hyphen).
 */
public class BondNumber extends SimpleLocant {

    public BondNumber(SimpleLocant l) {
        super(l.getValue(), l.getParent());
        greekLetter = l.greekLetter;
    }

    /**
     * The locant of the first atom of the bond.
     */
    public Locant getFirstLocant() {
        return new SimpleLocant(value, primes);
    }

    /**
     * The locant of the second atom when the name gives it, else null (the next atom).
     */
    public Locant getSecondLocant() {
        return null;
    }
}
