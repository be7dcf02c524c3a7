package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The atoms of one connected part of a reaction drawing, and the part's role, which follows
 * from where its center lies along the reaction arrow: before the arrow's start a reactant,
 * past its end a product, in between an agent.
 */
public class ComponentHelp {
    private final DPoint3 start;
    private final DPoint3 end;
    private final List<MolAtom> atomList = new ArrayList<MolAtom>();

    public ComponentHelp(DPoint3 start, DPoint3 end, MolAtom first) {
        this.start = start;
        this.end = end;
        atomList.add(first);
    }

    public List<MolAtom> getAtomList() {
        return atomList;
    }

    public boolean contains(MolAtom a) {
        return atomList.contains(a);
    }

    public void addAtom(MolAtom a) {
        if (!atomList.contains(a)) {
            atomList.add(a);
        }
    }

    /**
     * Returns {@link RxnMolecule#REACTANTS}, {@link RxnMolecule#AGENTS} or
     * {@link RxnMolecule#PRODUCTS}.
     */
    public int getType() {
        double cx = 0;
        double cy = 0;
        for (MolAtom a : atomList) {
            cx += a.getX();
            cy += a.getY();
        }
        cx /= atomList.size();
        cy /= atomList.size();
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((cx - start.x) * dx + (cy - start.y) * dy) / len2;
        if (t < 0) {
            return RxnMolecule.REACTANTS;
        }
        return t > 1 ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS;
    }
}
