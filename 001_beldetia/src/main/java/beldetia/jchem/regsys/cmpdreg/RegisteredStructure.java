package beldetia.jchem.regsys.cmpdreg;

/**
 * A structure stored by the registration system, with its identifier.
 */
public class RegisteredStructure {

    private final int id;

    public RegisteredStructure(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
