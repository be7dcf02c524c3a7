package beldetia.sss.search.rg;

import beldetia.struc.Molecule;

/**
 * A member of an R-group of a query.
 */
public class RgMember {

    public final Molecule mol;

    public RgMember(Molecule mol) {
        this.mol = mol;
    }
}
