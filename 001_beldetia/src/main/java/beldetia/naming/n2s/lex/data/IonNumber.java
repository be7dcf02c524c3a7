package beldetia.naming.n2s.lex.data;

/**
 * A charge given in a name, e.g. (2+) or (1-).
 */
public class IonNumber extends Locant {

    public IonNumber(int charge) {
        this.value = charge;
    }

    public int getCharge() {
        return value;
    }

    @Override
    public String toString() {
        return Math.abs(value) + (value < 0 ? "-" : "+");
    }
}
