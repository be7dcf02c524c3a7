package beldetia.naming.n2s.lex.data;

/**
 * A nonstandard valence of an atom given by the lambda convention, e.g. 1lambda4; a locant of 0
 * means the atom has no number.
 */
public class NonStdValenceLocant extends SimpleLocant {

    private final int valence;

    public NonStdValenceLocant(int valence) {
        this(0, 0, valence);
    }

    public NonStdValenceLocant(int num, int primes, int valence) {
        super(num, primes);
        this.valence = valence;
    }

    @Override
    public void applyTo(beldetia.struc.MolAtom a) {
        a.setValenceProp(valence);
    }

    public int getValence() {
        return valence;
    }

    /**
     * The plain numbered locant of the atom, or null if the atom has no number.
     */
    public SimpleLocant getBasicLocant() {
        return value == 0 ? null : new SimpleLocant(value, primes);
    }

    @Override
    public String toString() {
        return (value == 0 ? "" : super.toString()) + "lambda" + valence;
    }
}
