package beldetia.naming.n2s.lex.data;

/**
 * A locant word: sym-, asym-, vic-, n- (normal chain), per-, and the default first and second
 * positions.
 */
public class SpecialLocant extends Locant {

    public static final SpecialLocant sym = new SpecialLocant("sym");
    public static final SpecialLocant asym = new SpecialLocant("asym");
    public static final SpecialLocant vicinal = new SpecialLocant("vic");
    public static final SpecialLocant n = new SpecialLocant("n");
    public static final SpecialLocant loc1 = new SpecialLocant("loc1");
    public static final SpecialLocant loc2 = new SpecialLocant("loc2");

    private final String word;

    SpecialLocant(String word) {
        this.word = word;
        this.value = -1;
    }

    @Override
    public boolean isGreekLetter() {
        return false;
    }

    @Override
    public String toString() {
        return word;
    }
}
