package beldetia.naming.n2s.lex.data;

/**
 * A fusion locant: the atom numbers of the attached component and the letter of the bond of the
 * base component, as in [2,3-d].
 */
public class FusedLocant extends Locant {

    private final int second;
    private final char letter;

    public FusedLocant(int first, int second, char letter) {
        this.value = first;
        this.second = second;
        this.letter = letter;
    }

    public int getFirst() {
        return value;
    }

    public int getSecond() {
        return second;
    }

    public char getLetter() {
        return letter;
    }

    @Override
    public String toString() {
        return value + "," + second + "-" + letter;
    }
}
