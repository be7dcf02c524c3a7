package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

/**
 * A position in a structure as a name gives it: a number with primes, or a class-specific form
 * (atom symbol, stereo descriptor, ring number...). Two locants are equal if they are of the same
 * class with the same value and primes.
 */
public abstract class Locant implements Cloneable {

    public static final SimpleLocant One = new SimpleLocant(1);
    public static final SimpleLocant Two = new SimpleLocant(2);
    public static final SimpleLocant Beta = new SimpleLocant(Integer.MAX_VALUE - 2);
    /** The "per" locant: every substitutable position. */
    public static final SpecialLocant Per = new SpecialLocant("per");
    public static final LocantList Pers = LocantList.simpleList(Per);
    /** The nitrogen locant "N". */
    public static final AtomLocant N = AtomLocant.create('N');

    protected int value;
    protected int primes;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The number of primes (the parent structure level) of the locant.
     */
    public int getParent() {
        return primes;
    }

    public void setParent(int primes) {
        this.primes = primes;
    }

    /**
     * The stereo descriptor form of this locant, or null if it has none.
     */
    public StereoNumber toStereoNumber() {
        return null;
    }

    protected int getSortOrder() {
        return value;
    }

    public boolean isCis() {
        return false;
    }

    public boolean isTrans() {
        return false;
    }

    public boolean isNumGreekLocant() {
        return false;
    }

    public boolean isGreekLetter() {
        return UtilLegacy.isGreekLetter(value);
    }

    /**
     * The atom of the structure at this position, or null.
     */
    public MolAtom getAtom(Str s) {
        return s.getLocantMap().get(getBasicLocantString());
    }

    /**
     * The key of this position in the locant map of a structure.
     */
    public String getBasicLocantString() {
        return toString();
    }

    /**
     * The number of a plain numbered locant, -1 for other locants.
     */
    public int getSimpleValue() {
        return -1;
    }

    /**
     * Applies what the locant says about an atom to the atom (e.g. a nonstandard valence);
     * plain locants change nothing.
     */
    public void applyTo(MolAtom a) {
    }

    /**
     * The element that an atom locant required but did not find at its position, or -1.
     */
    public int getUnmatchedAtno() {
        return -1;
    }

    /**
     * Applies a locant that acts on the structure itself rather than naming a position (e.g. a
     * charge).
     *
     * @return true if the locant was consumed
     */
    public boolean applyToParent(Str parent) {
        return false;
    }

    @Override
    public Locant clone() {
        try {
            return (Locant) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Locant l = (Locant) o;
        return l.value == value && l.primes == primes && String.valueOf(l).equals(String.valueOf(this));
    }

    @Override
    public int hashCode() {
        return value * 31 + primes;
    }
}
