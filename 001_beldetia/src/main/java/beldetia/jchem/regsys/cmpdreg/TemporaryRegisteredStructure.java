package beldetia.jchem.regsys.cmpdreg;

/**
 * A structure waiting in the temporary area of the registration system.
 */
public class TemporaryRegisteredStructure extends RegisteredStructure {

    public TemporaryRegisteredStructure(int id) {
        super(id);
    }
}
