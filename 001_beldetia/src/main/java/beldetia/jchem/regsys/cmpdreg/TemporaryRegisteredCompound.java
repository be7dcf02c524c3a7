package beldetia.jchem.regsys.cmpdreg;

/**
 * A compound waiting in the temporary area of the registration system.
 */
public class TemporaryRegisteredCompound extends RegisteredCompound {

    public TemporaryRegisteredCompound(int id) {
        super(id);
    }
}
