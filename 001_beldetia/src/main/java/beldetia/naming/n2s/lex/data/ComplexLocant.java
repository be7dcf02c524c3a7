package beldetia.naming.n2s.lex.data;

/**
 * A pair of locants, as in "1(6)" or "2:3": a position and the one it is attached to.
 */
public class ComplexLocant extends Locant {

    private final SimpleLocant first;
    private final SimpleLocant second;

    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.first = first;
        this.second = second;
        this.value = first.getValue();
        this.primes = first.getParent();
    }

    public SimpleLocant getFirst() {
        return first;
    }

    public SimpleLocant getSecond() {
        return second;
    }

    @Override
    public String getBasicLocantString() {
        return first.getBasicLocantString();
    }

    @Override
    public String toString() {
        return first + "(" + second + ")";
    }
}
