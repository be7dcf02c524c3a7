package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A stereo descriptor with its position: R/S (and r/s) of an atom, E/Z, cis and trans of a bond,
 * endo and exo, or the D, L and DL configuration of a whole structure. An empty descriptor (e.g.
 * "(R)" without a number) still has to be given its position.
 */
public class StereoNumber extends Locant {

    /** Stereo data: none, endo, exo, L, D, DL. */
    public static final int NONE = 0;
    public static final int ENDO = 1;
    public static final int EXO = 2;
    public static final int L = 3;
    public static final int D = 4;
    public static final int DL = 5;

    /** Chirality codes of the molecule. */
    static final int R = 16;
    static final int S = 8;
    static final int R_LOWER = 64;
    static final int S_LOWER = 32;

    public static final StereoNumber cis = new StereoNumber(-1, 'c', false, true);
    public static final StereoNumber trans = new StereoNumber(-1, 't', false, true);
    public static final StereoNumber endo = new StereoNumber(ENDO);
    public static final StereoNumber exo = new StereoNumber(EXO);

    private Locant locant;
    /** R, S, r, s, E, Z, c (cis), t (trans), or 0. */
    private char descriptor;
    private boolean relative;
    private int stereoData = NONE;
    /** True if the position is not given. */
    public boolean empty;
    private char extra;

    public StereoNumber(int stereoData) {
        this.stereoData = stereoData;
        this.empty = true;
        this.value = -1;
    }

    public StereoNumber(Locant locant, char descriptor, boolean relative) {
        this.locant = locant;
        this.descriptor = descriptor;
        this.relative = relative;
        this.value = locant.getValue();
        this.primes = locant.getParent();
    }

    public StereoNumber(int num, char descriptor, boolean relative, boolean empty) {
        this(new SimpleLocant(num), descriptor, relative);
        this.empty = empty;
    }

    /**
     * @param word "cis", "trans", "endo" or "exo"
     */
    public StereoNumber(int num, String word) {
        this(new SimpleLocant(num), word.equals("cis") ? 'c' : word.equals("trans") ? 't' : (char) 0, false);
        if (word.equals("endo")) {
            stereoData = ENDO;
        } else if (word.equals("exo")) {
            stereoData = EXO;
        }
    }

    public StereoNumber(Locant locant, int stereoData) {
        this.locant = locant;
        this.stereoData = stereoData;
        this.value = locant.getValue();
        this.primes = locant.getParent();
    }

    public Locant getLocant() {
        return locant;
    }

    /**
     * The position as a plain locant.
     */
    public Locant getBasicLocant() {
        return locant;
    }

    public int getStereoData() {
        return stereoData;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * A copy of this descriptor at the given position.
     */
    public StereoNumber withLocant(SimpleLocant l) {
        StereoNumber res = (StereoNumber) clone();
        res.locant = l;
        res.value = l.getValue();
        res.primes = l.getParent();
        res.empty = false;
        return res;
    }

    public void setExtraCis() {
        extra = 'c';
    }

    public void setExtraTrans() {
        extra = 't';
    }

    public boolean isDLconfiguration() {
        return stereoData == L || stereoData == D || stereoData == DL;
    }

    /**
     * True for descriptors of double bonds: E, Z, cis, trans.
     */
    public boolean isBondStereo() {
        return descriptor == 'E' || descriptor == 'Z' || descriptor == 'e' || descriptor == 'z'
                || descriptor == 'c' || descriptor == 't';
    }

    @Override
    public boolean isCis() {
        return descriptor == 'c' || descriptor == 'Z' || descriptor == 'z' || extra == 'c';
    }

    @Override
    public boolean isTrans() {
        return descriptor == 't' || descriptor == 'E' || descriptor == 'e' || extra == 't';
    }

    /**
     * The bond flags of a bond descriptor (CIS or TRANS).
     */
    public int getStereoFlag() {
        return isCis() ? MolBond.CIS : MolBond.TRANS;
    }

    /**
     * The chirality code of an atom descriptor: R 16, S 8, r 64, s 32; 0 for others.
     */
    public int getChirality() {
        switch (descriptor) {
            case 'R':
                return R;
            case 'S':
                return S;
            case 'r':
                return R_LOWER;
            case 's':
                return S_LOWER;
            default:
                return 0;
        }
    }

    /**
     * Sets the chirality of the atom; the lower-case codes (pseudo-asymmetry) are set as their
     * upper-case form.
     *
     * @return false if the atom cannot take it
     */
    public static boolean setChirality(Molecule m, MolAtom a, int chirality) {
        int c = chirality == R_LOWER ? R : chirality == S_LOWER ? S : chirality;
        int index = m.indexOf(a);
        if (index < 0) {
            return false;
        }
        return m.setChirality(index, c);
    }

    @Override
    public StereoNumber toStereoNumber() {
        return this;
    }

    @Override
    public String getBasicLocantString() {
        return locant == null ? "" : locant.getBasicLocantString();
    }

    @Override
    public String toString() {
        String pos = empty || locant == null ? "" : locant.toString();
        switch (stereoData) {
            case ENDO:
                return pos + "endo";
            case EXO:
                return pos + "exo";
            case L:
                return "L";
            case D:
                return "D";
            case DL:
                return "DL";
            default:
                return pos + (descriptor == 'c' ? "cis" : descriptor == 't' ? "trans" : String.valueOf(descriptor))
                        + (relative ? "*" : "");
        }
    }
}
