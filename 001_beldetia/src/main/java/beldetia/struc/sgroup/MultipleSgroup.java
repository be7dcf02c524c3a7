package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multiple group: the atoms shown once with a multiplier.
 */
public class MultipleSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private int multiplier = 1;
    private final java.util.List<beldetia.struc.MolAtom> unitAtoms = new java.util.ArrayList<beldetia.struc.MolAtom>();

    public MultipleSgroup(Molecule parent) {
        super(parent, ST_MULTIPLE);
    }

    public MultipleSgroup(Molecule parent, boolean expanded) {
        this(parent);
        setXState(expanded ? XSTATE_X : XSTATE_C);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int m) {
        multiplier = m;
    }

    /**
     * Marks an atom as belonging to the repeating unit shown (or not).
     */
    public void setRepeatingUnitAtom(beldetia.struc.MolAtom a, boolean b) {
        if (b) {
            if (!unitAtoms.contains(a)) {
                unitAtoms.add(a);
            }
        } else {
            unitAtoms.remove(a);
        }
    }

    public boolean isRepeatingUnitAtom(beldetia.struc.MolAtom a) {
        return unitAtoms.contains(a);
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        MultipleSgroup s = new MultipleSgroup(m);
        s.multiplier = multiplier;
        return s;
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, java.util.IdentityHashMap<beldetia.struc.MolAtom, beldetia.struc.MolAtom> amap) {
        MultipleSgroup s = (MultipleSgroup) super.cloneSgroup(m, amap);
        for (beldetia.struc.MolAtom a : unitAtoms) {
            if (amap.get(a) != null) {
                s.unitAtoms.add(amap.get(a));
            }
        }
        return s;
    }
}
