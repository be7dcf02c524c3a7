package beldetia.jchem.regsys.cmpdreg;

/**
 * A compound stored by the registration system, with its identifier.
 */
public class RegisteredCompound {

    private final int id;

    public RegisteredCompound(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
