package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * An abbreviation (superatom): atoms shown contracted under a name such as "Ph" or "COOH".
 */
public class SuperatomSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    public SuperatomSgroup(Molecule parent) {
        super(parent, ST_SUPERATOM);
    }

    public SuperatomSgroup(Molecule parent, boolean contracted) {
        this(parent);
        setXState(contracted ? XSTATE_C : XSTATE_X);
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    /**
     * Returns the name of the abbreviation.
     */
    public String getName() {
        return getSubscript();
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        return new SuperatomSgroup(m);
    }
}
