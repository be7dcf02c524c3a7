package beldetia.struc.sgroup;

import java.util.IdentityHashMap;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multicenter (coordination) group: a central pseudo atom ({@link MolAtom#MULTICENTER})
 * standing for a set of atoms, such as the ring of a metallocene.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        super(parent, ST_MULTICENTER);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        return new MulticenterSgroup(m);
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, IdentityHashMap<MolAtom, MolAtom> amap) {
        MulticenterSgroup s = (MulticenterSgroup) super.cloneSgroup(m, amap);
        s.centralAtom = amap.get(centralAtom);
        return s;
    }
}
